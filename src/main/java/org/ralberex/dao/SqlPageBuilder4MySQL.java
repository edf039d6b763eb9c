/*
 * Appends "limit offset, count"; page 3 at 20 per page binds 40 and 20.
 */
package org.ralberex.dao;

import java.util.List;

public class SqlPageBuilder4MySQL implements SqlPageBuilder {
	public String buildPageSql(String sql, List<Object> params, int pageNum, int numPerPage) {
		params.add((pageNum - 1) * numPerPage);
		params.add(numPerPage);
		return sql + " limit ?, ?";
	}
}
