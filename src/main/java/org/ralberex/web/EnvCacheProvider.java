/*
 * Backs the DAO's first level and its eviction hook with the current Env's map. Eviction stores
 * null, which find reads as a miss; outside a request each call gets a fresh Env, so nothing is
 * kept.
 */
package org.ralberex.web;

import org.ralberex.dao.CacheFirstLevel;
import org.ralberex.dao.CacheListener;

/**
 * The first level cache: the current request's Env cache.
 */
public class EnvCacheProvider implements CacheFirstLevel, CacheListener {
	public Object get(String key) {
		return EnvUtils.getEnv().getCache(key);
	}

	public void set(String key, Object value) {
		EnvUtils.getEnv().setCache(key, value);
	}

	public void onChange(String key) {
		EnvUtils.getEnv().setCache(key, null);
	}
}
