/*
 * Integer codes shared across the app; interface fields are implicitly public static final, so
 * callers read them directly. Each prefix marks one family of values. USER_, ROOM_, USED_, GROUP_
 * and DEVICE_STATUS all use 0 for invalid, 1 for valid and 3 for expired.
 */
package com.velrelin.yuwei.value;

public interface DBConstant {
    int IS_ENABLED_NO = 0;
    int IS_ENABLED_YES = 1;


    /**
     * SEX_ and GENDER_ encode the same idea on different scales: male is 1 here but 0 in
     * GENDER_MALE, so the two must not be mixed.
     */
    int SEX_MAILE = 1;
    int SEX_FEMALE = 2;
    //性别, 0男 1女 2未知
    int GENDER_MALE = 0;
    int GENDER_FEMALE = 1;
    int GENDER_UNKNOW = 2;


    int USER_STATUS_INVALID = 0;//非有效住户
    int USER_STATUS_VALID = 1;//正常住户
    int USER_STATUS_PAUSE = 2;//暂停使用的住户
    int USER_STATUS_EXPIRED = 3;//过期的住户

    int MEMBER_OBJECT_TYPE_DEVICE = 0;//设备类型
    int MEMBER_OBJECT_TYPE_GROUP = 1;//组类型
    int MEMBER_OBJECT_TYPE_SCENE_MODE = 2;//场景模式类型
    //组成员类型
    int GROUP_MEMBER_ENDPOINT = 0;
    int GROUP_MEMBER_FREE_PASTE = 1;
    int GROUP_MEMBER_FREE_CONTROLLER = 2;
    int ROOM_STATUS_INVALID = 0;
    int ROOM_STATUS_VALID = 1;
    int ROOM_STATUS_PAUSE = 2;
    int ROOM_STATUS_EXPIRED = 3;


    int ROOM_SHIELD_STATUS_UNDISTURB_CLOSE = 0;
    int ROOM_SHIELD_STATUS_UNDISTURB_OPEN = 1;
    int ROOM_SHIELD_STATUS_CLEANING = 2;


    int USED_STATUS_INVALID = 0;//未激活
    int USED_STATUS_VALID = 1;//正常启用状态
    int USED_STATUS_PAUSE = 2;//暂停使用
    int USED_STATUS_EXPIRED = 3;//过期



    /**
     * Disconnected is 0 here but 2 in DEVICE_SWITCH_STATUS, so work state and switch state need
     * separate checks.
     */
    int DEVICE_WORK_STATUS_DISCONNECTED = 0;
    int DEVICE_WORK_STATUS_CONNECTED = 1;
    //按键状态
    int DEVICE_SWITCH_STATUS_CLOSED = 0;
    int DEVICE_SWITCH_STATUS_OPEN = 1;
    int DEVICE_SWITCH_STATUS_DISCONNECTED = 2;
    //重复方式 1 每天  2 周工作日 3 周六日  4 自定义： 从周日开始到周六，分别用数字0-6 表示 1表示重复
    int REPEAT_RATE_NOREPEAT = 0;
    int REPEAT_RATE_REPEAT_DAILY = 1;
    int REPEAT_RATE_REPEAT_WORKWEEK = 2;
    int REPEAT_RATE_REPEAT_WEEKEND = 3;
    int REPEAT_RATE_REPEAT_CUSTOMIZE = 4;

    /**
     * Each group message type equals its single counterpart plus 16: text is 1 and 17, audio 2 and
     * 18.
     */
    int MSG_TYPE_SINGLE_TEXT = 1;
    int MSG_TYPE_SINGLE_AUDIO = 2;
    int MSG_TYPE_GROUP_TEXT = 17;
    int MSG_TYPE_GROUP_AUDIO = 18;

    //验证码模板
    int VERIFY_CODE_TEMPLET_ID_CONFIRM = 1;//凭証確認
    int VERIFY_CODE_TEMPLET_RESET_PWD = 2;//パスワードをリセット
    int VERIFY_CODE_TEMPLET_REGISTER = 3;//会員登録
    int VERIFY_CODE_TEMPLET_BIND_EMAIL = 4;//メールアドレスをバインド
    int VERIFY_CODE_TEMPLET_BIND_PHONE = 5;//携帯電話をバインド

    //验证码类型
    int VERIFY_CODE_TYPE_TELEPHONE = 0;
    int VERIFY_CODE_TYPE_EMAIL = 1;

    /**
     * NONE at 0 means no comparison is applied.
     */
    int TRIGGER_TYPE_NONE = 0;
    int TRIGGER_TYPE_EQUAL = 1;//等于
    int TRIGGER_TYPE_MORE = 2;//大于
    int TRIGGER_TYPE_EQUAL_OR_MORE = 3;//大于等于
    int TRIGGER_TYPE_LESS = 4;//小于
    int TRIGGER_TYPE_EQUAL_OR_LESS = 5;//小于等于


    int DEVICE_HISTORY_STATUS_CLOSED = 0;
    int DEVICE_HISTORY_STATUS_OPEN = 1;
    int DEVICE_HISTORY_STATUS_FLASH = 2;
    int DEVICE_HISTORY_STATUS_DISCOLOR = 3;
    int DEVICE_HISTORY_STATUS_VOL_UP = 4;
    int DEVICE_HISTORY_STATUS_VOL_DOWN = 5;

    /**
     * Periods ascend with granularity, from hour at 0 to year at 3.
     */
    int DATE_PERIOD_HOUR = 0;
    int DATE_PERIOD_DAY = 1;
    int DATE_PERIOD_MONTH = 2;
    int DATE_PERIOD_YEAR = 3;

    //红外发送命令类型
    int INFRARED_SEND_TYPE_ONLINE = 0;
    int INFRARED_SEND_TYPE_OFFLINE = 1;
    int INFRARED_SEND_TYPE_LEARN = 2;
    int INFRARED_SEND_TYPE_ZIGBEE = 3;
    int INFRARED_SEND_TYPE_433 = 4;


    int GROUP_STATUS_INVALID = 0;//非有效组
    int GROUP_STATUS_VALID = 1;//正常组
    int GROUP_STATUS_PAUSE = 2;//暂停使用的组
    int GROUP_STATUS_EXPIRED = 3;//过期的组

    //匹配模式 0:匹配主页设备状态, 1:从传过来的状态匹配对应红外指令进行发送
    int INFRARED_MATCH_MODE_FALSE = 0;
    int INFRARED_MATCH_MODE_TRUE = 1;

    //组类型
    int GROUP_TYPE_ALL = 0;
    int GROUP_TYPE_NORMAL = 1;
    int GROUP_TYPE_TMP = 2;

    // 修改类型  0添加设备  1删除设备
    int GROUP_MODIFY_TYPE_ADD = 0;
    int GROUP_MODIFY_TYPE_DEL = 1;

    /**
     * Add is 1 here but 0 in GROUP_MODIFY_TYPE, so the two families are not interchangeable.
     */
    int MEMBER_CHANGE_TYPE_EDIT = 0;//修改设备
    int MEMBER_CHANGE_TYPE_ADD = 1;//新增设备
    int MEMBER_CHANGE_TYPE_DEL = 2;//删除设备

    //切换方式 0关闭 1打开 2反转
    int GROUP_SWITCH_TYPE_CLOSE = 0;
    int GROUP_SWITCH_TYPE_OPEN = 1;
    int GROUP_SWITCH_TYPE_REVERSE = 2;

    int INFRARED_DEVICE_TYPE_MULTI = 0;//综合
    int INFRARED_DEVICE_TYPE_AC = 1;//空调
    int INFRARED_DEVICE_TYPE_ACL = 2;//空调灯
    int INFRARED_DEVICE_TYPE_DVD = 3;//DVD
    int INFRARED_DEVICE_TYPE_FAN = 4;//风扇
    int INFRARED_DEVICE_TYPE_IPTV = 5;//IPTV
    int INFRARED_DEVICE_TYPE_STB = 6;//机顶盒
    int INFRARED_DEVICE_TYPE_TV = 7;//电视
    int INFRARED_DEVICE_TYPE_LIGHT = 8;//灯
    int INFRARED_DEVICE_TYPE_STEREO = 9;//音响

    int DEVICE_TYPE_ALL = 0;
    int DEVICE_TYPE_NORMAL_LIGHT = 1;
    int DEVICE_TYPE_SWITCH = 2;
    int DEVICE_TYPE_433 = 3;
    int DEVICE_TYPE_CURTAIN = 5;
    int DEVICE_TYPE_LOCK = 7;
    int DEVICE_TYPE_INFRARED = 8;
    int DEVICE_TYPE_GATEWAY = 9;
    int DEVICE_TYPE_FREEPASTE_KEY_A = 10;
    int DEVICE_TYPE_FREEPASTE_KEY_B = 11;
    int DEVICE_TYPE_STEREO = 12;
    int DEVICE_TYPE_FAN = 13;
    int DEVICE_TYPE_COLOR_LIGHT = 14;
    int DEVICE_TYPE_NIGHT_LIGHT = 15;
    int DEVICE_TYPE_LONG_LIGHT = 16;
    /**
     * Sensor subtypes 161 to 168 follow the parent SENSER code 160.
     */
    int DEVICE_TYPE_SENSER = 160;
    int DEVICE_TYPE_SENSER_TEMPERATURE = 161;
    int DEVICE_TYPE_SENSER_HUMIDITY = 162;
    int DEVICE_TYPE_SENSER_AIR_QUALITY = 163;
    int DEVICE_TYPE_SENSER_RAINWATER = 164;
    int DEVICE_TYPE_SENSER_LIGHT = 165;
    int DEVICE_TYPE_SENSER_RADAR = 166;
    int DEVICE_TYPE_SENSER_DOOR = 167;
    int DEVICE_TYPE_SENSER_FIRE = 168;
    /**
     * DEVICE_TYPE values are not in declaration order: WINDOW at 6 and AIR_CONDITIONED at 4 sit
     * after the sensors.
     */
    int DEVICE_TYPE_WINDOW = 6;

    int DEVICE_TYPE_AIR_CONDITIONED = 4;//空调

    /**
     * For types 1 to 9 each category is the device type times 256, e.g. CURTAIN is type 5 and
     * category 0x0500; past that the mapping does not hold, since STEREO is type 12 but category
     * 0x0B00.
     */
    int DEVICE_CATEGORY_ALL = 0;
    int DEVICE_CATEGORY_LIGHT = 0x0100;
    int DEVICE_CATEGORY_SWITCH = 0x0200;
    int DEVICE_CATEGORY_433 = 0x0300;
    int DEVICE_CATEGORY_CURTAIN = 0x0500;
    int DEVICE_CATEGORY_WINDOW = 0x0600;
    int DEVICE_CATEGORY_LOCK = 0x0700;
    int DEVICE_CATEGORY_INFRARED = 0x0800;
    int DEVICE_CATEGORY_GATEWAY = 0x0900;
    int DEVICE_CATEGORY_FREECONTROL = 0x0A00;//10键控制器（自由粘中的一种）
    int DEVICE_CATEGORY_STEREO = 0x0B00;//立体声
    int DEVICE_CATEGORY_FAN = 0x0C00;//风扇
    int DEVICE_CATEGORY_AIR_CONDITIONED = 0x0400;//空调
    int DEVICE_CATEGORY_SENSER = 0x0D00;
    /**
     * SOCKET has no matching DEVICE_TYPE constant in this interface.
     */
    int DEVICE_CATEGORY_SOCKET = 0x0E00;


    /**
     * MOUNT takes the value 2 that the other status families use for their PAUSE state.
     */
    int DEVICE_STATUS_INVALID = 0;//非有效设备 无效
    int DEVICE_STATUS_VALID = 1;//有效（正常）设备  有效
    int DEVICE_STATUS_MOUNT = 2;//安装过程中 暂停使用的设备 （显示隐藏）
    int DEVICE_STATUS_EXPIRED = 3;//过期设备 过期
}
