/*
 * Binds geli.memcached.sanitizeKeys, which is applied to MemCachedClient, and
 * geli.memcached.poolName, which names the pool; a blank name falls back to geli.appName.
 */
package org.ralberex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="geli.memcached")
public class MemcachedClient4GeliProperties {
	private boolean sanitizeKeys;
	private String poolName;

	public boolean isSanitizeKeys() {
		return sanitizeKeys;
	}

	public void setSanitizeKeys(boolean sanitizeKeys) {
		this.sanitizeKeys = sanitizeKeys;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	} 
	

}
