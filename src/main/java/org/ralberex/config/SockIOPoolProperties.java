/*
 * Binds memcached pool settings from properties under geli.memcached.pool; each one is a bean
 * property whose default below holds until configuration overrides it.
 */
package org.ralberex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** The memcached pool; servers (host:port) has no default. */
@ConfigurationProperties(prefix = "geli.memcached.pool")
public class SockIOPoolProperties {
	private String[] servers;
	/**
	 * Connection counts: 5 opened at start, at least 5 kept and at most 250.
	 */
	private int initConn = 5;
	private int minConn = 5;
	private int maxConn = 250;
	/**
	 * Pause between pool maintenance passes, 30000 by default.
	 */
	private long maintSleep = 30000;
	/**
	 * Nagle's algorithm flag for the pool sockets, false by default.
	 */
	private boolean nagle = false;
	/**
	 * Socket read and connect timeouts, 3000 each by default.
	 */
	private int socketTo = 3000;
	private int socketConnectTo = 3000;

	public String[] getServers() {
		return servers;
	}
	public void setServers(String[] servers) {
		this.servers = servers;
	}
	public int getInitConn() {
		return initConn;
	}
	public void setInitConn(int initConn) {
		this.initConn = initConn;
	}
	public int getMinConn() {
		return minConn;
	}
	public void setMinConn(int minConn) {
		this.minConn = minConn;
	}
	public int getMaxConn() {
		return maxConn;
	}
	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}
	public long getMaintSleep() {
		return maintSleep;
	}
	public void setMaintSleep(long maintSleep) {
		this.maintSleep = maintSleep;
	}
	public boolean isNagle() {
		return nagle;
	}
	public void setNagle(boolean nagle) {
		this.nagle = nagle;
	}
	public int getSocketTo() {
		return socketTo;
	}
	public void setSocketTo(int socketTo) {
		this.socketTo = socketTo;
	}
	public int getSocketConnectTo() {
		return socketConnectTo;
	}
	public void setSocketConnectTo(int socketConnectTo) {
		this.socketConnectTo = socketConnectTo;
	}
}
