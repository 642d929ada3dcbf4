/*
 * Records one device's membership in a light control group, tying groupId to a deviceId within a
 * gateway and room, along with a member type and status. All fields are plain, with getters and
 * setters and no checks. Only the implicit no-argument constructor exists, so a new member starts
 * with every field declared here at 0.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 组合灯控制成员表（群组）
 */
public class GroupMemberEntity extends PeerEntity{

	/**
	 * A separate primitive from the inherited Long id, and nothing here keeps the two equal.
	 */
	private long groupMemberId; // 组合灯控制成员ID
	private long groupId; // 灯控制成员组合ID
	private long gatewayId; //网关ID
	private long roomId;// 房间ID
	private long deviceId; //设备ID
	private int groupMemberType;	// 设备类型
	private int groupMemberStatus;	// 状态
	
	public long getGroupMemberId() {
		return groupMemberId;
	}
	public void setGroupMemberId(long groupMemberId) {
		this.groupMemberId = groupMemberId;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public long getGatewayId() {
		return gatewayId;
	}
	public void setGatewayId(long gatewayId) {
		this.gatewayId = gatewayId;
	}
	public long getRoomId() {
		return roomId;
	}
	public void setRoomId(long roomId) {
		this.roomId = roomId;
	}
	public long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}
	public int getGroupMemberType() {
		return groupMemberType;
	}
	public void setGroupMemberType(int groupMemberType) {
		this.groupMemberType = groupMemberType;
	}
	public int getGroupMemberStatus() {
		return groupMemberStatus;
	}
	public void setGroupMemberStatus(int groupMemberStatus) {
		this.groupMemberStatus = groupMemberStatus;
	}
	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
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
	 * Returns the constant 0 whatever groupMemberType holds.
	 */
	@Override
	public int getType() {
		return 0;
	}
	
	
}
