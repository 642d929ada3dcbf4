/*
 * Holds the account row of the UserInfo table, read and written field by field by UserDao. The row
 * id and created/updated stamps are inherited from PeerEntity. getType() reports 1 for every
 * instance, and toString shows only peerId and realName.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 用户实体: the signed-in account as the message server describes it. peerId is the server's user
 * id; the row is kept in the per-user database so the next start can sign in locally.
 */
public class UserEntity extends PeerEntity {

    /**
     * Unique in the table: DBInterface looks the stored row up by this value and replaces it on
     * save.
     */
    private long peerId;
    private int gender;
    private String mainName;
    /**
     * Text fields may stay null; UserDao then writes SQL NULL and reads null back.
     */
    private String pinyinName;
    private String realName;
    private String avatar;
    private String phone;
    private String email;
    /**
     * int and long fields default to 0 and are written as 0 if never set, which satisfies their
     * NOT NULL columns.
     */
    private int departmentId;
    private int status;
    private long inRoomId;
    private long roleId;

    public long getPeerId() {
        return peerId;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getPinyinName() {
        return pinyinName;
    }

    public void setPinyinName(String pinyinName) {
        this.pinyinName = pinyinName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getInRoomId() {
        return inRoomId;
    }

    public void setInRoomId(long inRoomId) {
        this.inRoomId = inRoomId;
    }

    public long getRoleId() {
        return roleId;
    }

    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    @Override
    public int getType() {
        // Constant for every UserEntity, independent of any field.
        return 1;
    }

    @Override
    public String toString() {
        return "UserEntity[peerId=" + peerId + ", realName=" + realName + "]";
    }
}
