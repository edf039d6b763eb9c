/*
 * Maps a row of gl_log that holds a user id, ip, uri, query and a timestamp. logId is the key,
 * drawn from IdGeneratorByTable when it is 0 on create.
 */
package org.ralberex.log.entity;

import java.io.Serializable;
import java.util.Date;

import org.ralberex.dao.Entity;
import org.ralberex.dao.Id;
import org.ralberex.dao.Label;

@Entity(tableName = "gl_log")
@Label("日志")
public class GeliLog implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	long logId;
	long userId;
	String ip;
	String uri;
	String query;
	/**
	 * Stored as a column because GeliOrm counts Date as a simple type.
	 */
	Date logAt;

	public long getLogId() {
		return logId;
	}
	public void setLogId(long logId) {
		this.logId = logId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public Date getLogAt() {
		return logAt;
	}
	public void setLogAt(Date logAt) {
		this.logAt = logAt;
	}
}
