/*
 * Appends "limit then offset"; page 3 at 20 per page binds 20 and 40.
 */
package org.ralberex.dao;

import java.util.List;

public class SqlPageBuilder4PG implements SqlPageBuilder {
	public String buildPageSql(String sql, List<Object> params, int pageNum, int numPerPage) {
		params.add(numPerPage);
		params.add((pageNum - 1) * numPerPage);
		return sql + " limit ? offset ?";
	}
}
