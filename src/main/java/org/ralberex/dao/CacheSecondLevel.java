package org.ralberex.dao;

/** The shared cache behind the first level, such as memcached. */
public interface CacheSecondLevel {
	Object get(String key);

	void set(String key, Object value);

	void delete(String key);
}
