/*
 * Holds a role's id, name and enabled flag. It is set only through setters, and DaoMaster
 * registers no table for it.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 角色实体
 */
public class RoleEntity {

    private long roleId;
    private String roleName;
    private int isEnabled; // 是否启用:1-启用、0-不启用

    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
    }
}
