/*
 * Holds one device group: its id, name, owning room id and two status ints. It is filled only
 * through setters, and DaoMaster registers no table for it.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 设备分组实体
 */
public class GroupEntity {

    private long groupId;
    private String groupName;
    private long roomId;
    private int groupStatus;
    private int switchStatus;

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }
}
