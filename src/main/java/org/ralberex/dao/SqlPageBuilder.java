package org.ralberex.dao;

import java.util.List;

/**
 * Wraps a query so that it reads one page; the page values are added to params.
 */
public interface SqlPageBuilder {
	String buildPageSql(String sql, List<Object> params, int pageNum, int numPerPage);
}
