package org.ralberex.dao;

/** Told when the cached entity under key is updated or deleted. */
public interface CacheListener {
	void onChange(String key);
}
