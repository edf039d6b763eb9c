/*
 * Checks that each database's SqlPageBuilder rewrites one query for page 3 of 10 rows, and adds
 * the bound values in placeholder order.
 */
package org.ralberex.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlPageBuilderTest {

	@Test
	void thirdPageOfTenForEachDatabase() {
		// Page 3 of 10 skips 20 rows: MySQL binds offset 20 then count 10, PostgreSQL binds count
		// 10 then offset 20, and Oracle binds the rownum limit 30 then the lower bound 20.
		check(new SqlPageBuilder4MySQL(), "select * from t limit ?, ?", 20, 10);
		check(new SqlPageBuilder4PG(), "select * from t limit ? offset ?", 10, 20);
		check(new SqlPageBuilder4Oracle(),
				"select * from (select t.*, rownum rn from (select * from t) t where rownum <= ?) where rn > ?", 30, 20);
	}

	private static void check(SqlPageBuilder builder, String sql, Object... params) {
		List<Object> list = new ArrayList<Object>();
		// buildPageSql adds its values to the list it is given, so the list is compared after the
		// call.
		assertEquals(sql, builder.buildPageSql("select * from t", list, 3, 10));
		assertEquals(Arrays.asList(params), list);
	}
}
