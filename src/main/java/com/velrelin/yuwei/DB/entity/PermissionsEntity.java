/*
 * Stores one permission row: a role id, a function number with its parent function number and
 * name, and an enabled flag. All fields are plain, with no checks, and the created and updated
 * stamps are inherited.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 用户权限表
 */
public class PermissionsEntity extends PeerEntity {

	private long permissionId; // 程序功能权限ID
	private String functionNo; // 功能编号
	private String parentFunctionNo; // 父功能编号
	private String functionName; // 功能名称
	private long roleId; // 角色ID
	/**
	 * An int, not a boolean. The noted default of 1 is not applied here: a new instance starts
	 * with 0, which the note reads as disabled.
	 */
	private int isEnabled; // 是否启用:1-启用、0-不启用、默认值为1
	
	public PermissionsEntity() {
	}

	/**
	 * Sets only the inherited id. permissionId and roleId stay 0 and the Strings stay null.
	 */
	public PermissionsEntity(Long id) {
		this.id = id;
	}
	public long getPermissionId() {
		return permissionId;
	}
	public void setPermissionId(long permissionId) {
		this.permissionId = permissionId;
	}

	public String getFunctionNo() {
		return functionNo;
	}
	public void setFunctionNo(String functionNo) {
		this.functionNo = functionNo;
	}
	public String getParentFunctionNo() {
		return parentFunctionNo;
	}
	public void setParentFunctionNo(String parentFunctionNo) {
		this.parentFunctionNo = parentFunctionNo;
	}
	public String getFunctionName() {
		return functionName;
	}
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	public long getRoleId() {
		return roleId;
	}
	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}
	
	public int getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(int isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	@Override
	public int getCreated() {
		return created;
	}
	@Override
	public void setCreated(int created) {
		this.created = created;
	}
	@Override
	public int getUpdated() {
		return updated;
	}
	@Override
	public void setUpdated(int updated) {
		this.updated = updated;
	}
	/**
	 * Returns the constant 0 regardless of any field.
	 */
	@Override
	public int getType() {
		return 0;
	}
	
}
