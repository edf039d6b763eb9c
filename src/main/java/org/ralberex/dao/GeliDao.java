/*
 * Runs count, find, paging, create, update and delete for @Entity classes. It builds the SQL from
 * GeliOrm's table, key and column metadata and runs it on the JdbcTemplate. Reads are keyed by
 * class name plus id, such as "org.ralberex.auth.entity.GeliAcl-7". Update and delete drop the
 * second-level entry and notify the cache listener, so a later find reloads the row. Create and
 * update first hand the entity to its per-type GeliDaoListener. The collaborators come in through
 * setters.
 */
package org.ralberex.dao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ralberex.dao.DaoListener.Event;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ReflectionUtils;

/**
 * Reads and writes @Entity objects through JDBC. find looks in the first level cache (the
 * request), then the second level (memcached), then the database.
 */
public class GeliDao {
	JdbcTemplate jdbcTemplate;
	IdGeneratorByTable idGenerator;
	SqlPageBuilder sqlPageBuilder;
	CacheFirstLevel cacheFirstLevel;
	CacheSecondLevel cacheSecondLevel;
	CacheListener cacheListener;
	GeliOrm orm;
	/**
	 * Holds one listener per entity type, made on first request; computeIfAbsent on the concurrent
	 * map is atomic, so concurrent callers share one listener.
	 */
	final Map<Class<?>, GeliDaoListener> listenerMap = new ConcurrentHashMap<Class<?>, GeliDaoListener>();

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	public void setIdGenerator(IdGeneratorByTable idGenerator) {
		this.idGenerator = idGenerator;
	}
	public void setSqlPageBuilder(SqlPageBuilder sqlPageBuilder) {
		this.sqlPageBuilder = sqlPageBuilder;
	}
	public void setCacheFirstLevel(CacheFirstLevel cacheFirstLevel) {
		this.cacheFirstLevel = cacheFirstLevel;
	}
	public void setCacheSecondLevel(CacheSecondLevel cacheSecondLevel) {
		this.cacheSecondLevel = cacheSecondLevel;
	}
	public void setCacheListener(CacheListener cacheListener) {
		this.cacheListener = cacheListener;
	}
	public void setOrm(GeliOrm orm) {
		this.orm = orm;
	}

	/** The listener that create and update notify for this type; add your own to it. */
	public GeliDaoListener getDaoListener(Class<?> type) {
		return listenerMap.computeIfAbsent(type, GeliDaoListener::new);
	}

	/**
	 * The SQL must yield exactly one numeric cell; queryForObject throws when there is no row or
	 * more than one.
	 */
	public int count(String sql, Object... params) {
		return jdbcTemplate.queryForObject(sql, Integer.class, params);
	}

	/** Throws EmptyResultDataAccessException when there is no such row. */
	public <T> T find(Class<T> type, Object id) {
		String key = cacheKey(type, id);
		Object entity = cacheFirstLevel.get(key);
		// A miss on both levels loads from the database and fills both levels, and a second-level
		// hit fills only the request level. For example, the first find in a request with a cold
		// second level queries the table, and later finds in that request return the request copy.
		if (entity == null) {
			entity = cacheSecondLevel.get(key);
			if (entity == null) {
				entity = findDb(type, id);
				cacheSecondLevel.set(key, entity);
			}
			cacheFirstLevel.set(key, entity);
		}
		return type.cast(entity);
	}

	public <T> T findDb(Class<T> type, Object id) {
		return jdbcTemplate.queryForObject("select * from " + orm.getTableName(type) + " where "
				+ orm.getKeyField(type) + " = ?", new BeanPropertyRowMapper<T>(type), id);
	}

	/** One page of the table, newest key first. */
	public <T> List<T> page(Class<T> type, int pageNum, int numPerPage) {
		List<Object> params = new ArrayList<Object>();
		// The builder appends the paging values to params, so params must start empty and the base
		// query must have no other placeholders.
		String sql = sqlPageBuilder.buildPageSql("select * from " + orm.getTableName(type) + " order by "
				+ orm.getKeyField(type) + " desc", params, pageNum, numPerPage);
		return jdbcTemplate.query(sql, new BeanPropertyRowMapper<T>(type), params.toArray());
	}

	/** Inserts the entity, taking a new key when a numeric key is 0; returns the numeric key. */
	public long create(Object entity) {
		Class<?> type = entity.getClass();
		// The key field is looked up by the name GeliOrm reports, so the entity needs an @Id among
		// its simple-typed fields.
		ValueSetter key = new ValueSetter(ReflectionUtils.findField(type, orm.getKeyField(type)));
		Object id = key.getGetter().get(entity);
		// Only a numeric key equal to 0 gets a generated id. A preset number is inserted as given,
		// and a non-numeric key makes the method return 0.
		if (id instanceof Number && ((Number) id).longValue() == 0) {
			id = idGenerator.getNextId(orm.getTableName(type));
			key.setValue(entity, id);
		}
		// Runs after the key is set and before the columns are read, so listeners see the final
		// key and any change they make reaches the insert.
		getDaoListener(type).onEvent(Event.PreCreate, entity);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Field f : orm.getColumns(type)) {
			// Names, placeholders and params stay in step; for columns aclId and userId this gives
			// "(aclId, userId) values (?, ?)".
			names.append(params.isEmpty() ? "" : ", ").append(f.getName());
			marks.append(params.isEmpty() ? "?" : ", ?");
			params.add(ReflectionUtils.getField(f, entity));
		}
		jdbcTemplate.update("insert into " + orm.getTableName(type) + " (" + names + ") values (" + marks + ")",
				params.toArray());
		return id instanceof Number ? ((Number) id).longValue() : 0;
	}

	public void update(Object entity) {
		Class<?> type = entity.getClass();
		getDaoListener(type).onEvent(Event.PreUpdate, entity);
		String keyField = orm.getKeyField(type);
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		Object id = null;
		for (Field f : orm.getColumns(type)) {
			// The key is left out of the set clause and added last to params, where it fills the
			// where placeholder.
			if (f.getName().equals(keyField)) {
				id = ReflectionUtils.getField(f, entity);
				continue;
			}
			sets.append(params.isEmpty() ? "" : ", ").append(f.getName()).append(" = ?");
			params.add(ReflectionUtils.getField(f, entity));
		}
		params.add(id);
		jdbcTemplate.update("update " + orm.getTableName(type) + " set " + sets + " where " + keyField + " = ?",
				params.toArray());
		// Evicting after the write means the next find misses the second level and reads the new
		// row.
		evict(type, id);
	}

	public void delete(Object entity, Object id) {
		Class<?> type = entity.getClass();
		jdbcTemplate.update("delete from " + orm.getTableName(type) + " where " + orm.getKeyField(type) + " = ?", id);
		evict(type, id);
	}

	private void evict(Class<?> type, Object id) {
		String key = cacheKey(type, id);
		cacheSecondLevel.delete(key);
		cacheListener.onChange(key);
	}

	private static String cacheKey(Class<?> type, Object id) {
		return type.getName() + "-" + id;
	}
}
