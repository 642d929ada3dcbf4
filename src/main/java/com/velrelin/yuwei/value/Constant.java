/*
 * Shared string keys, request codes and fixed values; most key strings equal their own constant
 * names.
 */
package com.velrelin.yuwei.value;

public class Constant {

	public static final String ROOT_PATH = "ROOT_PATH";
    public static final String FILE_CATEGORY = "FILE_CATEGORY";
    public static final String IS_SMB = "IS_SMB";
    public static final String IS_SELECT = "IS_SELECT";
    public static final String STORAGE_SPACE_INFO = "STORAGE_SPACE_INFO";

    public static final String KEY_LOGIN_NOT_AUTO = "login_not_auto";

    public static final String APP_PACKAGE_NAME = "com.velrelin.yuwei";

    /**
     * A fixed plain-HTTP endpoint with a port; pointing at another server means editing this
     * constant.
     */
    public static final String ACCESS_MSG_ADDRESS = "http://203.0.113.10:9880/msg_server";

    /**
     * The request and result codes differ by one.
     */
    public static final int SELECT_WIFI_REQ = 0x2711;
    public static final int SELECT_WIFI_RES = 0x2712;
    public static final String SELECT_WIFI_SSID = "SELECT_WIFI_SSID";

}
