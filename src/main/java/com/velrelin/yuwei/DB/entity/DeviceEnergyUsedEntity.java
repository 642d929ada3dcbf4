/*
 * Holds one device's energy-usage figure for a time span and period type, as plain fields with
 * getters and setters and no checks. Identity and the created/updated stamps are the inherited id,
 * created and updated fields, which the overrides read and write directly.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 设备用电量
 */
public class DeviceEnergyUsedEntity extends PeerEntity{

	/**
	 * A separate primitive from the inherited Long id: it starts at 0 while id stays null until
	 * set, and nothing here keeps the two in step.
	 */
	private long energyUsedId; // 用电量ID
	private long deviceId; //设备ID
	private int seqNo;//序号
	/**
	 * startTime and endTime are set independently, and nothing checks that endTime is not before
	 * startTime.
	 */
	private long startTime;//开始时间
	private long endTime;//结束时间
	private int wattHour;//用电量
	/**
	 * A new record holds 0, which is none of the four listed period types.
	 */
	private int datePeriodType;//日期周期类型：1日2周3月4年
	
	public long getEnergyUsedId() {
		return energyUsedId;
	}
	public void setEnergyUsedId(long energyUsedId) {
		this.energyUsedId = energyUsedId;
	}
	public long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}
	public int getSeqNo() {
		return seqNo;
	}
	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public int getWattHour() {
		return wattHour;
	}
	public void setWattHour(int wattHour) {
		this.wattHour = wattHour;
	}
	public int getDatePeriodType() {
		return datePeriodType;
	}
	public void setDatePeriodType(int datePeriodType) {
		this.datePeriodType = datePeriodType;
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
	 * Returns the constant 0 regardless of any field.
	 */
	@Override
	public int getType() {
		return 0;
	}
	
	
}
