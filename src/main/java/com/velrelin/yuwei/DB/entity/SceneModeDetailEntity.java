/*
 * Holds one detail row of a scene mode. It names the device or area it targets in a room and
 * gateway, the send order and delay, the infrared line and repeat count, and the power, switch,
 * brightness, color temperature and RGB values it carries. Every field is a plain value with a
 * getter and setter and no checks. The class is Serializable, and its created and updated stamps
 * are the inherited fields.
 */
package com.velrelin.yuwei.DB.entity;

import java.io.Serializable;

/**
 * 场景明细
 */
public class SceneModeDetailEntity extends PeerEntity implements Serializable{

	/**
	 * A separate primitive from the inherited Long id; nothing here keeps the two equal.
	 */
	private long sceneModeDetailId; // 场景模式明细ID
	private long sceneModeId; // 场景模式ID
	private long sceneModeGroupId;
	private long gatewayId;		// 网关ID
	private long roomId;		// 房间ID
	/**
	 * objectId is read together with objectType: the same number names a device when objectType is
	 * 20001 and an area when it is 20002, so set the two as a pair.
	 */
	private long objectId;		// 设备或者区域Id
	private int objectType; //20001：设备(硬件)20002：区域(逻辑)
	/**
	 * Only stored; sorting details by seqNo is left to the caller.
	 */
	private int seqNo; //发送顺序号
	private int infraredLno;  //红外路号（0:硬件上报1,）
	/**
	 * The noted 1 to 5 range is not enforced: setInfraredSendCount keeps a 0 or a 9 as given, and
	 * a new detail starts at 0.
	 */
	private int infraredSendCount; //红外发送次数（1~5）
	private int status; //状态 10001：正常
	/**
	 * No check is made, so a negative value is stored as is.
	 */
	private int delaySecond; // 延迟时间
	/**
	 * A new detail starts at 0, which the note lists as closed.
	 */
	private int deviceStatus; // 状态（0：关闭，1：打开）
	private int switch1Status; // 开关1状态
	private int switch2Status; // 开关2状态
	private int switch3Status; // 开关3状态
	private int switch4Status; // 开关4状态
	private int switch5Status; // 开关5状态
	private int lightness; // 亮度
	private int colorTemperature; // 色温
	private int colorR; // 灯光颜色RGB的R色系
	private int colorG; // 灯光颜色RGB的G色系
	private int colorB; // 灯光颜色RGB的B色系
	
	/**
	 * Leaves every primitive field declared here at 0.
	 */
	public SceneModeDetailEntity() {
	}

	/**
	 * Sets only the inherited id. sceneModeId, objectId and the rest keep their default of 0.
	 */
	public SceneModeDetailEntity(Long id) {
		this.id = id;
	}


	public long getSceneModeDetailId() {
		return sceneModeDetailId;
	}

	public void setSceneModeDetailId(long sceneModeDetailId) {
		this.sceneModeDetailId = sceneModeDetailId;
	}

	public long getSceneModeId() {
		return sceneModeId;
	}

	public void setSceneModeId(long sceneModeId) {
		this.sceneModeId = sceneModeId;
	}

	public long getSceneModeGroupId() {
		return sceneModeGroupId;
	}

	public void setSceneModeGroupId(long sceneModeGroupId) {
		this.sceneModeGroupId = sceneModeGroupId;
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

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	public int getInfraredLno() {
		return infraredLno;
	}

	public void setInfraredLno(int infraredLno) {
		this.infraredLno = infraredLno;
	}

	public int getInfraredSendCount() {
		return infraredSendCount;
	}

	public void setInfraredSendCount(int infraredSendCount) {
		this.infraredSendCount = infraredSendCount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDelaySecond() {
		return delaySecond;
	}

	public void setDelaySecond(int delaySecond) {
		this.delaySecond = delaySecond;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public int getSwitch1Status() {
		return switch1Status;
	}

	public void setSwitch1Status(int switch1Status) {
		this.switch1Status = switch1Status;
	}

	public int getSwitch2Status() {
		return switch2Status;
	}

	public void setSwitch2Status(int switch2Status) {
		this.switch2Status = switch2Status;
	}

	public int getSwitch3Status() {
		return switch3Status;
	}

	public void setSwitch3Status(int switch3Status) {
		this.switch3Status = switch3Status;
	}

	public int getSwitch4Status() {
		return switch4Status;
	}

	public void setSwitch4Status(int switch4Status) {
		this.switch4Status = switch4Status;
	}

	public int getSwitch5Status() {
		return switch5Status;
	}

	public void setSwitch5Status(int switch5Status) {
		this.switch5Status = switch5Status;
	}

	public int getLightness() {
		return lightness;
	}

	public void setLightness(int lightness) {
		this.lightness = lightness;
	}

	public int getColorTemperature() {
		return colorTemperature;
	}

	public void setColorTemperature(int colorTemperature) {
		this.colorTemperature = colorTemperature;
	}

	public int getColorR() {
		return colorR;
	}

	public void setColorR(int colorR) {
		this.colorR = colorR;
	}

	public int getColorG() {
		return colorG;
	}

	public void setColorG(int colorG) {
		this.colorG = colorG;
	}

	public int getColorB() {
		return colorB;
	}

	public void setColorB(int colorB) {
		this.colorB = colorB;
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
	 * Returns the constant 0 regardless of objectType or any other field.
	 */
	@Override
	public int getType() {
		return 0;
	}

}
