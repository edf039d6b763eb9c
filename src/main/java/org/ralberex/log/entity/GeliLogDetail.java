/*
 * Maps a row of gl_log_detail whose type, before and after fields match what GeliWebHandler passes
 * to GeliLogFacade.logDetail: the simple class name and the column JSON before and after an
 * update.
 */
package org.ralberex.log.entity;

import java.io.Serializable;

import org.ralberex.dao.Entity;
import org.ralberex.dao.Id;
import org.ralberex.dao.Label;

/** The columns of one entity before and after an update, as JSON. */
@Entity(tableName = "gl_log_detail")
@Label("日志明细")
public class GeliLogDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Drawn from IdGeneratorByTable under gl_log_detail when it is left at 0.
	 */
	@Id
	long logDetailId;
	long logId;
	String type;
	String before;
	String after;

	public long getLogDetailId() {
		return logDetailId;
	}
	public void setLogDetailId(long logDetailId) {
		this.logDetailId = logDetailId;
	}
	public long getLogId() {
		return logId;
	}
	public void setLogId(long logId) {
		this.logId = logId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getBefore() {
		return before;
	}
	public void setBefore(String before) {
		this.before = before;
	}
	public String getAfter() {
		return after;
	}
	public void setAfter(String after) {
		this.after = after;
	}
}
