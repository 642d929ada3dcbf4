/*
 * Carries one device's record as plain mutable fields. These cover where the device sits (hotel,
 * floor, room, gateway, control group), its hardware identity and send protocol, infrared
 * settings, five switch states, light and sensor values, and status codes. Setters store values as
 * given, with no checks or conversion, so any valid range is up to the callers. The inherited id,
 * created and updated fields are exposed through the overrides at the end. The class is
 * Serializable, so the whole object can go wherever Java serialization is used, such as
 * Bundle.putSerializable.
 */
package com.velrelin.yuwei.DB.entity;

import java.io.Serializable;

/**
 * 设备实体类
 */
public class DeviceEntity extends PeerEntity implements Serializable{

	/**
	 * deviceId is a separate primitive from the inherited Long id: a new entity has deviceId 0
	 * while id stays null until set, and nothing here keeps the two in step.
	 */
	private long deviceId; // 设备ID
	private long hotelId; // 酒店ID
	private long floorId; // 楼层ID
	private long roomId; // 房间ID
	private long gatewayId; // 网关ID
	/**
	 * Stored as the raw code with no check. A new entity holds 0, which is none of the listed
	 * codes.
	 */
	private int deviceType; // 硬件类型：空调（宇微）-20001，调光灯（宇微）-20002，无线转接盒4-20003,开关（俊煌）-20004，调光灯（俊煌）-20005
	private String pn; // 硬件型号
	private String sn; // 硬件序列号
	private String mac; // 硬件MAC地址
	/**
	 * The same number means different things in different fields: 20001 is an air conditioner in
	 * deviceType but single-channel in infraredType. Compare a code only against its own field's
	 * list.
	 */
	private int sendType; // 硬件发送协议类型：红外-10001，RF-10002
	private int infraredType; // 红外类型：单路-20001，空调(通用)-20002，宇微空调-20003
	private long infraredFid; // 红外指令ID
	private long infraredMatchUserId; // 红外配置用户ID
	private int infraredSquency; // 红外发送次数
	/**
	 * A float, unlike the int light fields below, so fractional angles survive a set followed by a
	 * get.
	 */
	private float rotateAngle; // 灯旋转角度
	private String ipAddress; // IP地址 局域网
	private String deviceName; // 硬件名称
	/**
	 * Both status fields start at 0 in a new entity, outside the online/offline and
	 * normal/abnormal codes listed.
	 */
	private int deviceStatusType; // 设备状态：在线-30001，离线-30002
	private int deviceWorkStatusType; // 硬件工作状态：正常-40001，异常-40002
	private int deviceHistoryStatusType; // 硬件历史状态：无-5000，低压-50001
	/**
	 * One field per switch channel, five in all, each with its own getter and setter. There is no
	 * indexed access, so code that handles every channel must call each pair by name.
	 */
	private int switch1Status; // 开关1状态
	private int switch2Status; // 开关2状态
	private int switch3Status; // 开关3状态
	private int switch4Status; // 开关4状态
	private int switch5Status; // 开关5状态
	private long controlGroupId; // 控制组ID
	private long suitId; //套房ID
	private int totalLevels;	//总为楼层数
	private int resetInfraredLno;//复位红外路号(0:硬件上报1）
	
	private int lightness; // 亮度
	private int colorTemperature; // 色温
	/**
	 * Each color channel is a separate int with no clamping, so any value, such as 300 or -1, is
	 * kept as given.
	 */
	private int colorR; // 灯光颜色RGB的R色系
	private int colorG; // 灯光颜色RGB的G色系
	private int colorB; // 灯光颜色RGB的B色系
	
	/**
	 * Sensor values are whole ints, and no scaling or unit conversion is done on them here.
	 */
	private int sense; //加速度传感器
	private int temperature; //温度
	private int humidity;   //湿度
	private int airQuality;   //空气质量
	
	private long innerRoomId; //内置模块区域节点Id
	private int innerRoomSeqno;// 内置模块节点后面的画面的顺序号(从0开始)
	private String innerRoomName; //内置模块节点的画面的名称
	private int deviceCategory;	//逻辑上设备的类型，门铃，门铃的水浸(1400-1449) ~ 门铃（新外机）(1450-1499)
	private String descrip; //设备说明文字(内置模块区域节点的画面的移开位置的说明)
	private long mountTime;	// 上报安装时间
	private String bz;// 逻辑上设备的官方名称
	private int categorySeqno;///逻辑上设备的序号
	
	

	/**
	 * Leaves every primitive field declared here at 0 and every String at null.
	 */
	public DeviceEntity() {
	}

	/**
	 * Sets only the inherited id. Every field declared here keeps its default, so deviceId is
	 * still 0.
	 */
	public DeviceEntity(Long id) {
		this.id = id;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public long getHotelId() {
		return hotelId;
	}

	public void setHotelId(long hotelId) {
		this.hotelId = hotelId;
	}

	public long getFloorId() {
		return floorId;
	}

	public void setFloorId(long floorId) {
		this.floorId = floorId;
	}

	public long getRoomId() {
		return roomId;
	}

	public void setRoomId(long roomId) {
		this.roomId = roomId;
	}
	
	public long getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(long gatewayId) {
		this.gatewayId = gatewayId;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getPn() {
		return pn;
	}

	public void setPn(String pn) {
		this.pn = pn;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public int getInfraredType() {
		return infraredType;
	}

	public void setInfraredType(int infraredType) {
		this.infraredType = infraredType;
	}

	public long getInfraredFid() {
		return infraredFid;
	}

	public void setInfraredFid(long infraredFid) {
		this.infraredFid = infraredFid;
	}

	public long getInfraredMatchUserId() {
		return infraredMatchUserId;
	}

	public void setInfraredMatchUserId(long infraredMatchUserId) {
		this.infraredMatchUserId = infraredMatchUserId;
	}

	public int getInfraredSquency() {
		return infraredSquency;
	}

	public void setInfraredSquency(int infraredSquency) {
		this.infraredSquency = infraredSquency;
	}

	public float getRotateAngle() {
		return rotateAngle;
	}

	public void setRotateAngle(float rotateAngle) {
		this.rotateAngle = rotateAngle;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getDeviceStatusType() {
		return deviceStatusType;
	}

	public void setDeviceStatusType(int deviceStatusType) {
		this.deviceStatusType = deviceStatusType;
	}

	public int getDeviceWorkStatusType() {
		return deviceWorkStatusType;
	}

	public void setDeviceWorkStatusType(int deviceWorkStatusType) {
		this.deviceWorkStatusType = deviceWorkStatusType;
	}

	public int getDeviceHistoryStatusType() {
		return deviceHistoryStatusType;
	}

	public void setDeviceHistoryStatusType(int deviceHistoryStatusType) {
		this.deviceHistoryStatusType = deviceHistoryStatusType;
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

	public int getSense() {
		return sense;
	}

	public void setSense(int sense) {
		this.sense = sense;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public int getHumidity() {
		return humidity;
	}

	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public long getControlGroupId() {
		return controlGroupId;
	}

	public void setControlGroupId(long controlGroupId) {
		this.controlGroupId = controlGroupId;
	}
	
	

	public int getTotalLevels() {
		return totalLevels;
	}

	public void setTotalLevels(int totalLevels) {
		this.totalLevels = totalLevels;
	}

	public int getResetInfraredLno() {
		return resetInfraredLno;
	}

	public void setResetInfraredLno(int resetInfraredLno) {
		this.resetInfraredLno = resetInfraredLno;
	}
	
	public int getAirQuality() {
		return airQuality;
	}
	public String getBz() {
		return bz;
	}

	public void setBz(String bz) {
		this.bz = bz;
	}
	public void setAirQuality(int airQuality) {
		this.airQuality = airQuality;
	}
	
	/**
	 * The id, created and updated overrides pass the inherited fields through unchanged. created
	 * and updated are ints, not date objects.
	 */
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
	 * Returns the constant 0 whatever deviceType holds, so this value cannot tell one kind of
	 * device from another.
	 */
	@Override
	public int getType() {
		return 0;
	}
}
