/*
 * Forwards the DAO's second-level calls to a MemCachedClient, which stores Java objects by
 * serialization; the entity classes implement Serializable.
 */
package org.ralberex.web;

import org.ralberex.dao.CacheSecondLevel;

import com.whalin.MemCached.MemCachedClient;

/**
 * The second level cache: memcached.
 */
public class MemCachedProvider implements CacheSecondLevel {
	MemCachedClient memCachedClient;

	public void setMemCachedClient(MemCachedClient memCachedClient) {
		this.memCachedClient = memCachedClient;
	}

	public Object get(String key) {
		return memCachedClient.get(key);
	}

	public void set(String key, Object value) {
		memCachedClient.set(key, value);
	}

	public void delete(String key) {
		memCachedClient.delete(key);
	}
}
