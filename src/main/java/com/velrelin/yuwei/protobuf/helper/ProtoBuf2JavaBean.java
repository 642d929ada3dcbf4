/*
 * Converts protobuf messages defined in SHBaseDefine into database entity objects, and protobuf
 * enum constants into the integer codes those entities store. Each get…Entity method builds a
 * fresh entity by copying fields one at a time and sends every enum-typed field through the
 * matching static mapper further down. updateDeviceEntity instead writes only the changeable state
 * fields onto an entity the caller already holds. Every method is static and no state is shared
 * between calls. All mappers except getDeviceType throw IllegalArgumentException on a constant
 * they don't list, which aborts the conversion in progress; getDeviceType falls back to 0.
 */
package com.velrelin.yuwei.protobuf.helper;

import com.velrelin.yuwei.DB.entity.DeviceEnergyUsedEntity;
import com.velrelin.yuwei.DB.entity.DeviceEntity;
import com.velrelin.yuwei.DB.entity.GroupEntity;
import com.velrelin.yuwei.DB.entity.PermissionsEntity;
import com.velrelin.yuwei.DB.entity.RoleEntity;
import com.velrelin.yuwei.DB.entity.RoomEntity;
import com.velrelin.yuwei.DB.entity.SceneModeEntity;
import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.protobuf.SHBaseDefine;

/**
 * Has no fields; every method is static and works only on its arguments.
 */
public class ProtoBuf2JavaBean {

    /**
     * Builds a new UserEntity. Status and gender go through their mappers, so an unlisted constant
     * in either throws IllegalArgumentException and no entity is returned.
     */
    public static UserEntity getUserEntity(SHBaseDefine.UserInfo userInfo) {
        UserEntity userEntity = new UserEntity();
        // Seconds since the Unix epoch, narrowed to int. It is read once so that created and
        // updated get the identical value; for example, 1,700,000,000,123 ms becomes 1700000000.
        int timeNow = (int) (System.currentTimeMillis() / 1000);
        userEntity.setStatus(getUserStatusType(userInfo.getStatus()));
        userEntity.setAvatar(userInfo.getAvatarUrl());
        userEntity.setCreated(timeNow);
        userEntity.setDepartmentId(userInfo.getDepartmentId());
        userEntity.setEmail(userInfo.getEmail());
        userEntity.setGender(getUserGenGenderType(userInfo.getUserGender()));
        userEntity.setMainName(userInfo.getUserNickName());
        userEntity.setPhone(userInfo.getUserPhone());
        // The pinyin name field is filled from the message's user domain field, not from any of
        // its name fields.
        userEntity.setPinyinName(userInfo.getUserDomain());
        userEntity.setRealName(userInfo.getUserRealName());
        userEntity.setUpdated(timeNow);
        // The message's user id is stored as the entity's peer id.
        userEntity.setPeerId(userInfo.getUserId());
        userEntity.setInRoomId(userInfo.getInroomId());
        userEntity.setRoleId(userInfo.getRoleId());
        return userEntity;
    }

    /**
     * Builds a new DeviceEntity from a full DeviceInfo message, copying identity, location,
     * infrared settings and live readings. Eleven fields pass through seven distinct mappers. All
     * of those mappers except getDeviceType throw on an unlisted constant, which discards the
     * partly built entity.
     */
    public static DeviceEntity getDeviceEntity(SHBaseDefine.DeviceInfo deviceInfo) {
        DeviceEntity deviceEntity = new DeviceEntity();
        deviceEntity.setDeviceId(deviceInfo.getDeviceId());
        deviceEntity.setHotelId(deviceInfo.getHotelId());
        deviceEntity.setFloorId(deviceInfo.getFloorId());
        deviceEntity.setRoomId(deviceInfo.getRoomId());
        deviceEntity.setGatewayId(deviceInfo.getGatewayId());
        // getDeviceType returns 0 instead of throwing for a constant it doesn't list, so an
        // unknown type is stored silently as 0.
        deviceEntity.setDeviceType(getDeviceType(deviceInfo.getDeviceType()));
        deviceEntity.setPn(deviceInfo.getPn());
        deviceEntity.setSn(deviceInfo.getSn());
        deviceEntity.setMac(deviceInfo.getMac());
        // String concatenation stores the text form of the message's IP value, whatever type its
        // getter returns.
        deviceEntity.setIpAddress(deviceInfo.getIpAddress() + "");
        deviceEntity.setControlGroupId(deviceInfo.getControlGroupId());
        deviceEntity.setSendType(getInfraredSendType(deviceInfo.getSendType()));
        deviceEntity.setInfraredType(getInfraredDeviceType(deviceInfo.getInfraredType()));
        deviceEntity.setInfraredFid(deviceInfo.getInfraredFid());
        deviceEntity.setInfraredMatchUserId(deviceInfo.getInfraredMatchUserId());
        deviceEntity.setInfraredSquency(deviceInfo.getInfraredSquency());
        deviceEntity.setTotalLevels(deviceInfo.getTotalLevels());
        deviceEntity.setResetInfraredLno(deviceInfo.getResetInfraredLno());
        deviceEntity.setRotateAngle(deviceInfo.getRotateAngle());
        // Three different message fields feed three different entity fields. status becomes the
        // device status type, workStatus becomes the work status type, and deviceStatus becomes
        // the history status type.
        deviceEntity.setDeviceStatusType(getDeviceStatusType(deviceInfo.getStatus()));
        deviceEntity.setDeviceWorkStatusType(getDeviceWorkStatusType(deviceInfo.getWorkStatus()));
        deviceEntity.setDeviceHistoryStatusType(getDeviceHistoryStatusType(deviceInfo.getDeviceStatus()));
        // All five switch channels use the same mapper. An unlisted constant on any one channel
        // throws, and the whole conversion is lost.
        deviceEntity.setSwitch1Status(getDeviceSwitchStatusType(deviceInfo.getSwitch1Status()));
        deviceEntity.setSwitch2Status(getDeviceSwitchStatusType(deviceInfo.getSwitch2Status()));
        deviceEntity.setSwitch3Status(getDeviceSwitchStatusType(deviceInfo.getSwitch3Status()));
        deviceEntity.setSwitch4Status(getDeviceSwitchStatusType(deviceInfo.getSwitch4Status()));
        deviceEntity.setSwitch5Status(getDeviceSwitchStatusType(deviceInfo.getSwitch5Status()));
        deviceEntity.setLightness(deviceInfo.getLightness());
        deviceEntity.setColorTemperature(deviceInfo.getColorTemperature());
        deviceEntity.setColorR(deviceInfo.getColorR());
        deviceEntity.setColorG(deviceInfo.getColorG());
        deviceEntity.setColorB(deviceInfo.getColorB());
        deviceEntity.setSense(deviceInfo.getSense());
        deviceEntity.setTemperature(deviceInfo.getTemperature());
        deviceEntity.setHumidity(deviceInfo.getHumidity());
        deviceEntity.setDeviceName(deviceInfo.getDeviceName());
        deviceEntity.setAirQuality(deviceInfo.getAirQuality());
        return deviceEntity;
    }

    /**
     * Writes the changeable state from a DeviceHistoryInfo onto the given entity in place, then
     * returns that same object, so anyone holding the original reference sees the changes.
     * Identity, location, device type, name, infrared settings, status type and work status type
     * keep their earlier values.
     */
    public static DeviceEntity updateDeviceEntity(DeviceEntity deviceEntity, SHBaseDefine.DeviceHistoryInfo deviceHistoryInfo) {
        // No copy is made here; this is a second name for the argument. A null entity therefore
        // fails with NullPointerException on the next line.
        DeviceEntity updatedDeviceEntity = deviceEntity;
        // Fields are set one by one. If a mapper throws partway down, the fields set before it
        // stay changed and the entity is left partly updated.
        updatedDeviceEntity.setDeviceHistoryStatusType(getDeviceHistoryStatusType(deviceHistoryInfo.getDeviceStatus()));
        updatedDeviceEntity.setSwitch1Status(getDeviceSwitchStatusType(deviceHistoryInfo.getSwitch1Status()));
        updatedDeviceEntity.setSwitch2Status(getDeviceSwitchStatusType(deviceHistoryInfo.getSwitch2Status()));
        updatedDeviceEntity.setSwitch3Status(getDeviceSwitchStatusType(deviceHistoryInfo.getSwitch3Status()));
        updatedDeviceEntity.setSwitch4Status(getDeviceSwitchStatusType(deviceHistoryInfo.getSwitch4Status()));
        updatedDeviceEntity.setSwitch5Status(getDeviceSwitchStatusType(deviceHistoryInfo.getSwitch5Status()));
        updatedDeviceEntity.setLightness(deviceHistoryInfo.getLightness());
        updatedDeviceEntity.setColorTemperature(deviceHistoryInfo.getColorTemperature());
        updatedDeviceEntity.setColorR(deviceHistoryInfo.getColorR());
        updatedDeviceEntity.setColorG(deviceHistoryInfo.getColorG());
        updatedDeviceEntity.setColorB(deviceHistoryInfo.getColorB());
        updatedDeviceEntity.setSense(deviceHistoryInfo.getSense());
        updatedDeviceEntity.setTemperature(deviceHistoryInfo.getTemperature());
        updatedDeviceEntity.setHumidity(deviceHistoryInfo.getHumidity());
        updatedDeviceEntity.setAirQuality(deviceHistoryInfo.getAirQuality());
        return updatedDeviceEntity;
    }

    /**
     * Builds a RoleEntity. The enabled flag maps to 0 for no and 1 for yes, and any other constant
     * throws.
     */
    public static RoleEntity getRoleEntity(SHBaseDefine.RoleInfo roleInfo) {
        RoleEntity roleEntity = new RoleEntity();
        roleEntity.setRoleId(roleInfo.getRoleId());
        roleEntity.setRoleName(roleInfo.getRoleName());
        roleEntity.setIsEnabled(getIsEnabledType(roleInfo.getIsEnabled()));
        return roleEntity;
    }

    /**
     * Builds a PermissionsEntity. The function number and parent function number are copied as
     * given, and isEnabled maps the same way as for roles.
     */
    public static PermissionsEntity getPermissionsEntity(SHBaseDefine.PermissionsInfo permissionsInfo) {
        PermissionsEntity permissionsEntity = new PermissionsEntity();
        permissionsEntity.setPermissionId(permissionsInfo.getPermissionId());
        permissionsEntity.setFunctionNo(permissionsInfo.getFunctionNo());
        permissionsEntity.setParentFunctionNo(permissionsInfo.getParentFunctionNo());
        permissionsEntity.setFunctionName(permissionsInfo.getFunctionName());
        permissionsEntity.setRoleId(permissionsInfo.getRoleId());
        permissionsEntity.setIsEnabled(getIsEnabledType(permissionsInfo.getIsEnabled()));
        return permissionsEntity;
    }

    /**
     * Builds a RoomEntity. Status and shield status are the only mapped fields, and either one
     * throws on an unlisted constant. Size, grid and image fields are copied unchanged.
     */
    public static RoomEntity getRoomEntity(SHBaseDefine.RoomInfo roomInfo) {
        RoomEntity roomEntity = new RoomEntity();
        roomEntity.setRoomId(roomInfo.getRoomId());
        roomEntity.setHotelId(roomInfo.getHotelId());
        roomEntity.setFloorId(roomInfo.getFloorId());
        roomEntity.setGatewayId(roomInfo.getGatewayId());
        roomEntity.setRoomName(roomInfo.getRoomName());
        roomEntity.setRoomPhone(roomInfo.getRoomPhone());
        roomEntity.setEmail(roomInfo.getEmail());
        roomEntity.setAdminId(roomInfo.getAdminId());
        roomEntity.setStatus(getRoomStatusType(roomInfo.getStatus()));
        roomEntity.setShieldStatus(getRoomShieldStatusType(roomInfo.getShieldStatus()));
        roomEntity.setBackImageUrl(roomInfo.getBackImageUrl());
        roomEntity.setDmLength(roomInfo.getDmLength());
        roomEntity.setDmWidth(roomInfo.getDmWidth());
        roomEntity.setGridsLength(roomInfo.getGridsLength());
        roomEntity.setGridsWidth(roomInfo.getGridsWidth());
        roomEntity.setAvatarUrl(roomInfo.getAvatarUrl());
        return roomEntity;
    }

    /**
     * Builds a GroupEntity. Group status uses the invalid/valid/pause/expired codes 0 to 3, and
     * switch status uses the close/open/reverse codes 0 to 2.
     */
    public static GroupEntity getGroupEntity(SHBaseDefine.GroupInfo groupInfo) {
        GroupEntity groupEntity = new GroupEntity();
        groupEntity.setGroupId(groupInfo.getGroupId());
        groupEntity.setGroupName(groupInfo.getGroupName());
        groupEntity.setRoomId(groupInfo.getRoomId());
        groupEntity.setGroupStatus(getGroupStatusType(groupInfo.getGroupStatus()));
        groupEntity.setSwitchStatus(getGroupSwitchType(groupInfo.getSwitchStatus()));
        return groupEntity;
    }

    /**
     * Builds a SceneModeEntity. Its status goes through getUsedStatusType, which uses the same 0
     * to 3 scale as the other status mappers.
     */
    public static SceneModeEntity getSceneModeEntity(SHBaseDefine.SceneModeInfo sceneModeInfo) {
        SceneModeEntity sceneModeEntity = new SceneModeEntity();
        sceneModeEntity.setSceneModeId(sceneModeInfo.getSceneModeId());
        sceneModeEntity.setRoomId(sceneModeInfo.getRoomId());
        sceneModeEntity.setSceneModeName(sceneModeInfo.getSceneModeName());
        sceneModeEntity.setIconName(sceneModeInfo.getIconName());
        sceneModeEntity.setHitIconName(sceneModeInfo.getHitIconName());
        sceneModeEntity.setStatus(getUsedStatusType(sceneModeInfo.getStatus()));
        return sceneModeEntity;
    }

    /**
     * Builds a DeviceEnergyUsedEntity. Start time, end time and watt hours are copied unchanged,
     * and only the period type is mapped.
     */
    public static DeviceEnergyUsedEntity getDeviceEnergyUsedEntity(SHBaseDefine.DeviceEnergyUsedInfo deviceEnergyUsedInfo) {
        DeviceEnergyUsedEntity deviceEnergyUsedEntity = new DeviceEnergyUsedEntity();
        deviceEnergyUsedEntity.setEnergyUsedId(deviceEnergyUsedInfo.getEnergyUsedId());
        deviceEnergyUsedEntity.setDeviceId(deviceEnergyUsedInfo.getDeviceId());
        deviceEnergyUsedEntity.setSeqNo(deviceEnergyUsedInfo.getSeqNo());
        deviceEnergyUsedEntity.setStartTime(deviceEnergyUsedInfo.getStartTime());
        deviceEnergyUsedEntity.setEndTime(deviceEnergyUsedInfo.getEndTime());
        deviceEnergyUsedEntity.setWattHour(deviceEnergyUsedInfo.getWattHour());
        deviceEnergyUsedEntity.setDatePeriodType(getDatePeriodType(deviceEnergyUsedInfo.getDatePeriodType()));
        return deviceEnergyUsedEntity;
    }

    /**
     * Maps a message type to an int. Single-chat codes are 1 and 2, and group codes are 17 and 18.
     * Text takes the lower code of each pair: for example, GROUP_TEXT gives 17 and GROUP_AUDIO
     * gives 18. Any other constant throws IllegalArgumentException, with the constant appended to
     * the message.
     */
    public static int getJavaMsgType(SHBaseDefine.MsgType protoMsgType) {
        switch (protoMsgType) {
            case MSG_TYPE_GROUP_AUDIO:
                return 18;
            case MSG_TYPE_GROUP_TEXT:
                return 17;
            case MSG_TYPE_SINGLE_AUDIO:
                return 2;
            case MSG_TYPE_SINGLE_TEXT:
                return 1;
            default:
                throw new IllegalArgumentException("msgType is illegal,cause by #getProtoMsgType#" + protoMsgType);
        }
    }

    /**
     * Maps a session type to 1 for single and 2 for group. Any other constant throws.
     */
    public static int getJavaSessionType(SHBaseDefine.SessionType sessionType) {
        switch (sessionType) {
            case SESSION_TYPE_GROUP:
                return 2;
            case SESSION_TYPE_SINGLE:
                return 1;
            default:
                throw new IllegalArgumentException("sessionType is illegal,cause by #getProtoSessionType#" + sessionType);
        }
    }

    /**
     * Uses the same 0 to 3 scale as getRoomStatusType, getGroupStatusType and getUsedStatusType:
     * invalid is 0, valid 1, pause 2 and expired 3.
     */
    public static int getUserStatusType(SHBaseDefine.UserStatusType statusType) {
        // A null argument fails with NullPointerException at this switch, before any case or the
        // default is reached. The same holds for every switch-based mapper in this class.
        switch (statusType) {
            case USER_STATUS_INVALID:
                return 0;
            case USER_STATUS_VALID:
                return 1;
            case USER_STATUS_PAUSE:
                return 2;
            case USER_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getUserStatusType is illegal,cause by " + statusType);
        }
    }

    /**
     * Male maps to 0, female to 1 and unknown to 2. Anything else throws.
     */
    public static int getUserGenGenderType(SHBaseDefine.UserGenderType genderType) {
        switch (genderType) {
            case GENDER_MALE:
                return 0;
            case GENDER_FEMALE:
                return 1;
            case GENDER_UNKNOW:
                return 2;
            default:
                throw new IllegalArgumentException("getUserGenGenderType is illegal,cause by " + genderType);
        }
    }

    /**
     * Unlike the other mappers, this one has no default branch and never throws for an unlisted
     * constant. The codes are not contiguous: 1 to 9, then 12 to 16, then 161 to 168. For example,
     * DEVICE_TYPE_SENSER_HUMIDITY gives 162.
     */
    public static int getDeviceType(SHBaseDefine.DeviceType deviceType) {
        // The fallback returned for any constant without a case below. Every listed code is 1 or
        // higher, so 0 always marks an unmatched type.
        int targetType = 0;
        switch (deviceType) {
            case DEVICE_TYPE_NORMAL_LIGHT:
                targetType = 1;
                break;
            case DEVICE_TYPE_SWITCH:
                targetType = 2;
                break;
            case DEVICE_TYPE_433:
                targetType = 3;
                break;
            case DEVICE_TYPE_AIR_CONDITIONED:
                targetType = 4;
                break;
            case DEVICE_TYPE_CURTAIN:
                targetType = 5;
                break;
            case DEVICE_TYPE_WINDOW:
                targetType = 6;
                break;
            case DEVICE_TYPE_LOCK:
                targetType = 7;
                break;
            case DEVICE_TYPE_INFRARED:
                targetType = 8;
                break;
            case DEVICE_TYPE_GATEWAY:
                targetType = 9;
                break;
            // Codes 10 and 11 are skipped, and numbering resumes at 12 here.
            case DEVICE_TYPE_STEREO:
                targetType = 12;
                break;
            case DEVICE_TYPE_FAN:
                targetType = 13;
                break;
            case DEVICE_TYPE_COLOR_LIGHT:
                targetType = 14;
                break;
            case DEVICE_TYPE_NIGHT_LIGHT:
                targetType = 15;
                break;
            case DEVICE_TYPE_LONG_LIGHT:
                targetType = 16;
                break;
            // The SENSER constants take 161 to 168, one code each, in the order listed.
            case DEVICE_TYPE_SENSER_TEMPERATURE:
                targetType = 161;
                break;
            case DEVICE_TYPE_SENSER_HUMIDITY:
                targetType = 162;
                break;
            case DEVICE_TYPE_SENSER_AIR_QUALITY:
                targetType = 163;
                break;
            case DEVICE_TYPE_SENSER_RAINWATER:
                targetType = 164;
                break;
            case DEVICE_TYPE_SENSER_LIGHT:
                targetType = 165;
                break;
            case DEVICE_TYPE_SENSER_RADAR:
                targetType = 166;
                break;
            case DEVICE_TYPE_SENSER_DOOR:
                targetType = 167;
                break;
            case DEVICE_TYPE_SENSER_FIRE:
                targetType = 168;
                break;
        }
        return targetType;
    }

    /**
     * Send modes map as follows: ONLINE 0, OFFLINE 1, LEARN 2, ZIGBEE 3 and 433 4. Anything else
     * throws.
     */
    public static int getInfraredSendType(SHBaseDefine.InfraredSendType sendType) {
        switch (sendType) {
            case INFRARED_SEND_TYPE_ONLINE:
                return 0;
            case INFRARED_SEND_TYPE_OFFLINE:
                return 1;
            case INFRARED_SEND_TYPE_LEARN:
                return 2;
            case INFRARED_SEND_TYPE_ZIGBEE:
                return 3;
            case INFRARED_SEND_TYPE_433:
                return 4;
            default:
                throw new IllegalArgumentException("getInfraredSendType is illegal,cause by " + sendType);
        }
    }

    /**
     * Maps the match-mode flag to 0 for FALSE and 1 for TRUE. The parameter keeps the name
     * sendType even though it holds a match mode.
     */
    public static int getInfraredMatchMode(SHBaseDefine.InfraredMatchMode sendType) {
        switch (sendType) {
            case INFRARED_MATCH_MODE_FALSE:
                return 0;
            case INFRARED_MATCH_MODE_TRUE:
                return 1;
            default:
                throw new IllegalArgumentException("getInfraredMatchMode is illegal,cause by " + sendType);
        }
    }

    /**
     * MULTI is the only constant mapped to 0, and it sits last in the switch. The others take 1 to
     * 9 in the order listed; for example, TV gives 7.
     */
    public static int getInfraredDeviceType(SHBaseDefine.InfraredDeviceType deviceType) {
        switch (deviceType) {
            case INFRARED_DEVICE_TYPE_AC:
                return 1;
            case INFRARED_DEVICE_TYPE_ACL:
                return 2;
            case INFRARED_DEVICE_TYPE_DVD:
                return 3;
            case INFRARED_DEVICE_TYPE_FAN:
                return 4;
            case INFRARED_DEVICE_TYPE_IPTV:
                return 5;
            case INFRARED_DEVICE_TYPE_STB:
                return 6;
            case INFRARED_DEVICE_TYPE_TV:
                return 7;
            case INFRARED_DEVICE_TYPE_LIGHT:
                return 8;
            case INFRARED_DEVICE_TYPE_STEREO:
                return 9;
            case INFRARED_DEVICE_TYPE_MULTI:
                return 0;
            default:
                throw new IllegalArgumentException("getInfraredDeviceType is illegal,cause by " + deviceType);
        }
    }

    /**
     * VALID returns 1 and MOUNT returns 2, so the stored code tells these two states apart.
     */
    public static int getDeviceStatusType(SHBaseDefine.DeviceStatusType deviceStatusType) {
        switch (deviceStatusType) {
            case DEVICE_STATUS_INVALID:
                return 0;
            case DEVICE_STATUS_VALID:
                return 1;
            case DEVICE_STATUS_MOUNT:
                return 2;
            case DEVICE_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getDeviceStatusType is illegal,cause by " + deviceStatusType);
        }
    }

    /**
     * Only these two constants are accepted: disconnected maps to 0 and connected to 1.
     */
    public static int getDeviceWorkStatusType(SHBaseDefine.DeviceWorkStatusType workStatusType) {
        switch (workStatusType) {
            case DEVICE_WORK_STATUS_DISCONNECTED:
                return 0;
            case DEVICE_WORK_STATUS_CONNECTED:
                return 1;
            default:
                throw new IllegalArgumentException("getDeviceWorkStatusType is illegal,cause by " + workStatusType);
        }
    }

    /**
     * Codes 0 to 5 cover closed, open, flash, discolor and the two volume steps. getDeviceEntity
     * and updateDeviceEntity both store this code in the same entity field.
     */
    public static int getDeviceHistoryStatusType(SHBaseDefine.DeviceHistoryStatusType historyStatusType) {
        switch (historyStatusType) {
            case DEVICE_HISTORY_STATUS_CLOSED:
                return 0;
            case DEVICE_HISTORY_STATUS_OPEN:
                return 1;
            case DEVICE_HISTORY_STATUS_FLASH:
                return 2;
            case DEVICE_HISTORY_STATUS_DISCOLOR:
                return 3;
            case DEVICE_HISTORY_STATUS_VOL_UP:
                return 4;
            case DEVICE_HISTORY_STATUS_VOL_DOWN:
                return 5;
            default:
                throw new IllegalArgumentException("getDeviceHistoryStatusType is illegal,cause by " + historyStatusType);
        }
    }

    /**
     * Closed maps to 0, open to 1 and disconnected to 2. Both device converters call this mapper
     * for every switch channel.
     */
    public static int getDeviceSwitchStatusType(SHBaseDefine.DeviceSwitchStatusType switchStatusType) {
        switch (switchStatusType) {
            case DEVICE_SWITCH_STATUS_CLOSED:
                return 0;
            case DEVICE_SWITCH_STATUS_OPEN:
                return 1;
            case DEVICE_SWITCH_STATUS_DISCONNECTED:
                return 2;
            default:
                throw new IllegalArgumentException("getDeviceSwitchStatusType is illegal,cause by " + switchStatusType);
        }
    }

    /**
     * REVERSE has its own code, 2, kept apart from CLOSE at 0 and OPEN at 1.
     */
    public static int getGroupSwitchType(SHBaseDefine.GroupSwitchType switchStatusType) {
        switch (switchStatusType) {
            case GROUP_SWITCH_TYPE_CLOSE:
                return 0;
            case GROUP_SWITCH_TYPE_OPEN:
                return 1;
            case GROUP_SWITCH_TYPE_REVERSE:
                return 2;
            default:
                throw new IllegalArgumentException("getGroupSwitchType is illegal,cause by " + switchStatusType);
        }
    }

    /**
     * Maps the enabled flag to 0 or 1. The role converter and the permission converter both use
     * it.
     */
    public static int getIsEnabledType(SHBaseDefine.IsEnabledType isEnabledType) {
        switch (isEnabledType) {
            case IS_ENABLED_NO:
                return 0;
            case IS_ENABLED_YES:
                return 1;
            default:
                throw new IllegalArgumentException("getIsEnabledType is illegal,cause by " + isEnabledType);
        }
    }

    /**
     * Room status uses the same 0 to 3 scale as user status.
     */
    public static int getRoomStatusType(SHBaseDefine.RoomStatusType roomStatusType) {
        switch (roomStatusType) {
            case ROOM_STATUS_INVALID:
                return 0;
            case ROOM_STATUS_VALID:
                return 1;
            case ROOM_STATUS_PAUSE:
                return 2;
            case ROOM_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getRoomStatusType is illegal,cause by " + roomStatusType);
        }
    }

    /**
     * Shield status maps as follows: UNDISTURB_CLOSE 0, UNDISTURB_OPEN 1 and CLEANING 2. Anything
     * else throws.
     */
    public static int getRoomShieldStatusType(SHBaseDefine.RoomShieldStatusType shieldStatusType) {
        switch (shieldStatusType) {
            case ROOM_SHIELD_STATUS_UNDISTURB_CLOSE:
                return 0;
            case ROOM_SHIELD_STATUS_UNDISTURB_OPEN:
                return 1;
            case ROOM_SHIELD_STATUS_CLEANING:
                return 2;
            default:
                throw new IllegalArgumentException("getRoomShieldStatusType is illegal,cause by " + shieldStatusType);
        }
    }

    /**
     * Group status uses the same 0 to 3 scale as room and user status.
     */
    public static int getGroupStatusType(SHBaseDefine.GroupStatusType groupStatusType) {
        switch (groupStatusType) {
            case GROUP_STATUS_INVALID:
                return 0;
            case GROUP_STATUS_VALID:
                return 1;
            case GROUP_STATUS_PAUSE:
                return 2;
            case GROUP_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getGroupStatusType is illegal,cause by " + groupStatusType);
        }
    }

    /**
     * Member kinds map as follows: ENDPOINT 0, FREE_PASTE 1 and FREE_CONTROLLER 2. Anything else
     * throws.
     */
    public static int getGroupMemberType(SHBaseDefine.GroupMemberType memberType) {
        switch (memberType) {
            case GROUP_MEMBER_ENDPOINT:
                return 0;
            case GROUP_MEMBER_FREE_PASTE:
                return 1;
            case GROUP_MEMBER_FREE_CONTROLLER:
                return 2;
            default:
                throw new IllegalArgumentException("getGroupMemberType is illegal,cause by " + memberType);
        }
    }

    /**
     * The code grows with the period length: hour 0, day 1, month 2 and year 3.
     * getDeviceEnergyUsedEntity is the converter that uses this mapper.
     */
    public static int getDatePeriodType(SHBaseDefine.DatePeriodType datePeriodType) {
        switch (datePeriodType) {
            case DATE_PERIOD_HOUR:
                return 0;
            case DATE_PERIOD_DAY:
                return 1;
            case DATE_PERIOD_MONTH:
                return 2;
            case DATE_PERIOD_YEAR:
                return 3;
            default:
                throw new IllegalArgumentException("getDatePeriodType is illegal,cause by " + datePeriodType);
        }
    }

    /**
     * Scene mode status uses the same invalid/valid/pause/expired codes, 0 to 3, as the other
     * status mappers.
     */
    public static int getUsedStatusType(SHBaseDefine.UsedStatusType usedStatusType) {
        switch (usedStatusType) {
            case USED_STATUS_INVALID:
                return 0;
            case USED_STATUS_VALID:
                return 1;
            case USED_STATUS_PAUSE:
                return 2;
            case USED_STATUS_EXPIRED:
                return 3;
            default:
                throw new IllegalArgumentException("getUsedStatusType is illegal,cause by " + usedStatusType);
        }
    }

    /**
     * Comparison kinds map as follows: NONE 0, EQUAL 1, MORE 2, EQUAL_OR_MORE 3, LESS 4 and
     * EQUAL_OR_LESS 5. For example, an EQUAL_OR_MORE trigger is stored as 3.
     */
    public static int getTriggerType(SHBaseDefine.TriggerType triggerType) {
        switch (triggerType) {
            case TRIGGER_TYPE_NONE:
                return 0;
            case TRIGGER_TYPE_EQUAL:
                return 1;
            case TRIGGER_TYPE_MORE:
                return 2;
            case TRIGGER_TYPE_EQUAL_OR_MORE:
                return 3;
            case TRIGGER_TYPE_LESS:
                return 4;
            case TRIGGER_TYPE_EQUAL_OR_LESS:
                return 5;
            default:
                throw new IllegalArgumentException("getTriggerType is illegal,cause by " + triggerType);
        }
    }

    /**
     * Member object kinds map as follows: DEVICE 0, GROUP 1 and SCENE_MODE 2. Any other constant
     * throws IllegalArgumentException.
     */
    public static int getMemberObjectType(SHBaseDefine.MemberObjectType memberObjectType) {
        switch (memberObjectType) {
            case MEMBER_OBJECT_TYPE_DEVICE:
                return 0;
            case MEMBER_OBJECT_TYPE_GROUP:
                return 1;
            case MEMBER_OBJECT_TYPE_SCENE_MODE:
                return 2;
            default:
                throw new IllegalArgumentException("getMemberObjectType is illegal,cause by " + memberObjectType);
        }
    }
}
