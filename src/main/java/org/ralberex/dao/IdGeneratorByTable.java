package org.ralberex.dao;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Hands out rising ids per table; the id table gl_id keeps the last id given for each.
 */
public class IdGeneratorByTable {
	JdbcTemplate jdbcTemplate;

	public void setIdDataSource(DataSource idDataSource) {
		this.jdbcTemplate = new JdbcTemplate(idDataSource);
	}

	public synchronized long getNextId(String tableName) {
		if (jdbcTemplate.update("update gl_id set nextId = nextId + 1 where tableName = ?", tableName) == 0) {
			jdbcTemplate.update("insert into gl_id (tableName, nextId) values (?, 1)", tableName);
		}
		return jdbcTemplate.queryForObject("select nextId from gl_id where tableName = ?", Long.class, tableName);
	}
}
