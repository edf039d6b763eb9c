/*
 * Nests the query under rownum bounds; page 3 at 20 per page binds 60 then 40, which keeps rows 41
 * to 60.
 */
package org.ralberex.dao;

import java.util.List;

public class SqlPageBuilder4Oracle implements SqlPageBuilder {
	public String buildPageSql(String sql, List<Object> params, int pageNum, int numPerPage) {
		params.add(pageNum * numPerPage);
		params.add((pageNum - 1) * numPerPage);
		return "select * from (select t.*, rownum rn from (" + sql + ") t where rownum <= ?) where rn > ?";
	}
}
