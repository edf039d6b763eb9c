/*
 * Maps one row of gl_acl for GeliDao and GeliOrm, with aclId as the key. GeliWebHandler's save
 * checks the validation constraints through Env.validateAll before it stores the entity, so a zero
 * user or role id or a blank resource id is rejected.
 */
package org.ralberex.auth.entity;

import java.io.Serializable;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.ralberex.dao.Entity;
import org.ralberex.dao.Id;
import org.ralberex.dao.Label;

/** A role given to a user on a resource; userId + roleId + resourceId is unique. */
@Entity(tableName = "gl_acl")
@Label("权限")
public class GeliAcl implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A 0 here makes GeliDao.create draw a new id for gl_acl from IdGeneratorByTable.
	 */
	@Id
	long aclId;
	@Min(value = 1, message = "不能为空")
	long userId;
	@Min(value = 1, message = "不能为空")
	long roleId;
	@NotBlank(message = "不能为空")
	String resourceId;

	public long getAclId() {
		return aclId;
	}
	public void setAclId(long aclId) {
		this.aclId = aclId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getRoleId() {
		return roleId;
	}
	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
