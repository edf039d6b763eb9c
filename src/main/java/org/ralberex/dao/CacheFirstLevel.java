package org.ralberex.dao;

/** The first cache GeliDao.find looks in, such as the request cache. */
public interface CacheFirstLevel {
	Object get(String key);

	void set(String key, Object value);
}
