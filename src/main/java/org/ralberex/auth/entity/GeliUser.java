/*
 * Maps a row of gl_user with userId as the key; when userId is 0 on create, GeliDao fills it from
 * the gl_id counter, and account and name are plain columns.
 */
package org.ralberex.auth.entity;

import java.io.Serializable;

import org.ralberex.dao.Entity;
import org.ralberex.dao.Id;
import org.ralberex.dao.Label;

@Entity(tableName = "gl_user")
@Label("用户")
public class GeliUser implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	long userId;
	String account;
	String name;

	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
