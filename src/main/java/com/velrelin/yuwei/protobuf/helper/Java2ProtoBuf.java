/*
 * Translates plain integer codes into the protobuf enum values of SHBaseDefine, with one static
 * method per enum. Each method switches on the code, maps each accepted value to one constant, and
 * throws IllegalArgumentException naming the method and the bad code for anything else, so callers
 * never receive null. Accepted codes are contiguous and most ranges start at 0; the verify-code
 * template range starts at 1.
 */
package com.velrelin.yuwei.protobuf.helper;

import com.velrelin.yuwei.protobuf.SHBaseDefine;

public class Java2ProtoBuf {

	/**
	 * Accepts 0 to 5; for example 3 yields TRIGGER_TYPE_EQUAL_OR_MORE, while 6 or -1 reaches the
	 * default branch and throws.
	 */
	public static SHBaseDefine.TriggerType getTriggerType(int triggerType){
		SHBaseDefine.TriggerType type;
		switch (triggerType) {
		case 0:
			type = SHBaseDefine.TriggerType.TRIGGER_TYPE_NONE ;
			break;
		case 1:
			type = SHBaseDefine.TriggerType.TRIGGER_TYPE_EQUAL ;
			break;
		case 2:
			type = SHBaseDefine.TriggerType.TRIGGER_TYPE_MORE ;
			break;
		case 3:
			type = SHBaseDefine.TriggerType.TRIGGER_TYPE_EQUAL_OR_MORE ;
			break;
		case 4:
			type = SHBaseDefine.TriggerType.TRIGGER_TYPE_LESS ;
			break;
		case 5:
			type = SHBaseDefine.TriggerType.TRIGGER_TYPE_EQUAL_OR_LESS ;
			break;
		default:
			// The throw leaves no path where type is unassigned, which is why the local needs no
			// initial value before the return below.
			throw new IllegalArgumentException("getTriggerType is illegal,cause by "+triggerType);
		}
		return type;
	}
	
	/**
	 * Accepts 0 to 2, with 0 for device, 1 for group and 2 for scene mode; any other code throws.
	 */
	public static SHBaseDefine.MemberObjectType getMemberObjectType(int memberObjectType){
		SHBaseDefine.MemberObjectType type;
		switch (memberObjectType) {
		case 0:
			type = SHBaseDefine.MemberObjectType.MEMBER_OBJECT_TYPE_DEVICE;
			break;
		case 1:
			type = SHBaseDefine.MemberObjectType.MEMBER_OBJECT_TYPE_GROUP ;
			break;
		case 2:
			type = SHBaseDefine.MemberObjectType.MEMBER_OBJECT_TYPE_SCENE_MODE ;
			break;
		default:
			throw new IllegalArgumentException("getMemberObjectType is illegal,cause by "+memberObjectType);
		}
		return type;
	}
	
	/**
	 * Accepts 0 to 3; 0 maps to USED_STATUS_INVALID, so a zero-initialized field converts to the
	 * invalid status instead of raising an error.
	 */
	public static SHBaseDefine.UsedStatusType getUsedStatusType(int usedStatusType){
		SHBaseDefine.UsedStatusType type;
		switch (usedStatusType) {
		case 0:
			type = SHBaseDefine.UsedStatusType.USED_STATUS_INVALID;
			break;
		case 1:
			type = SHBaseDefine.UsedStatusType.USED_STATUS_VALID ;
			break;
		case 2:
			type = SHBaseDefine.UsedStatusType.USED_STATUS_PAUSE ;
			break;
		case 3:
			type = SHBaseDefine.UsedStatusType.USED_STATUS_EXPIRED ;
			break;
		default:
			throw new IllegalArgumentException("getUsedStatusType is illegal,cause by "+usedStatusType);
		}
		return type;
	}
	
	/**
	 * Accepts 0 to 5; for example 4 gives DEVICE_HISTORY_STATUS_VOL_UP and 5 gives
	 * DEVICE_HISTORY_STATUS_VOL_DOWN.
	 */
	public static SHBaseDefine.DeviceHistoryStatusType getDeviceHistoryStatusType(int deviceHistoryStatusType){
		SHBaseDefine.DeviceHistoryStatusType type;
		switch (deviceHistoryStatusType) {
		case 0:
			type = SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_CLOSED;
			break;
		case 1:
			type = SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_OPEN ;
			break;
		case 2:
			type = SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_FLASH ;
			break;
		case 3:
			type = SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_DISCOLOR ;
			break;
		case 4:
			type = SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_VOL_UP ;
			break;
		case 5:
			type = SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_VOL_DOWN ;
			break;
		default:
			throw new IllegalArgumentException("getDeviceHistoryStatusType is illegal,cause by "+deviceHistoryStatusType);
		}
		return type;
	}
	
	/**
	 * Accepts 0 to 2, where 2 is the disconnected state rather than a third switch position.
	 */
	public static SHBaseDefine.DeviceSwitchStatusType getDeviceSwitchStatusType(int deviceSwitchStatusType){
		SHBaseDefine.DeviceSwitchStatusType type;
		switch (deviceSwitchStatusType) {
		case 0:
			type = SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_CLOSED;
			break;
		case 1:
			type = SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_OPEN ;
			break;
		case 2:
			type = SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_DISCONNECTED ;
			break;
		default:
			throw new IllegalArgumentException("getDeviceSwitchStatusType is illegal,cause by "+deviceSwitchStatusType);
		}
		return type;
	}
	
	/**
	 * Accepts 0 to 2, with 0 meaning edit, 1 add and 2 delete.
	 */
	public static SHBaseDefine.MemberChangeType getMemberChangeType(int memberChangeType){
		SHBaseDefine.MemberChangeType type;
		switch (memberChangeType) {
		case 0:
			type = SHBaseDefine.MemberChangeType.MEMBER_CHANGE_TYPE_EDIT;
			break;
		case 1:
			type = SHBaseDefine.MemberChangeType.MEMBER_CHANGE_TYPE_ADD ;
			break;
		case 2:
			type = SHBaseDefine.MemberChangeType.MEMBER_CHANGE_TYPE_DEL ;
			break;
		default:
			throw new IllegalArgumentException("getMemberChangeType is illegal,cause by "+memberChangeType);
		}
		return type;
	}
	
	/**
	 * Unlike the other methods this range is 1 to 5, so passing 0 throws; for example 3 yields
	 * VERIFY_CODE_TEMPLET_REGISTER.
	 */
	public static SHBaseDefine.VerifyCodeTemplet getVerifyCodeTemplet(int verifyCodeTemplet){
		SHBaseDefine.VerifyCodeTemplet type;
		switch (verifyCodeTemplet) {
		case 1:
			type = SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_ID_CONFIRM ;
			break;
		case 2:
			type = SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_RESET_PWD ;
			break;
		case 3:
			type = SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_REGISTER ;
			break;
		case 4:
			type = SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_BIND_EMAIL ;
			break;
		case 5:
			type = SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_BIND_PHONE ;
			break;
		default:
			throw new IllegalArgumentException("getVerifyCodeTemplet is illegal,cause by "+verifyCodeTemplet);
		}
		return type;
	}
	
	/**
	 * Accepts only 0 for telephone and 1 for email; any other code throws.
	 */
	public static SHBaseDefine.VerifyCodeType getVerifyCodeType(int verifyCodeType){
		SHBaseDefine.VerifyCodeType type;
		switch (verifyCodeType) {
		case 0:
			type = SHBaseDefine.VerifyCodeType.VERIFY_CODE_TYPE_TELEPHONE ;
			break;
		case 1:
			type = SHBaseDefine.VerifyCodeType.VERIFY_CODE_TYPE_EMAIL ;
			break;
		default:
			throw new IllegalArgumentException("getVerifyCodeType is illegal,cause by "+verifyCodeType);
		}
		return type;
	}
}
