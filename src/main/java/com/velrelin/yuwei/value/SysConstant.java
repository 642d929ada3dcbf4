/*
 * Shared constants for protocol header fields, the settings key, file save type codes, event
 * priority and list page sizes.
 */
package com.velrelin.yuwei.value;

public interface SysConstant {

	int PROTOCOL_VERSION = 6;
	int PROTOCOL_FLAG = 0;
	int PROTOCOL_HEADER_LENGTH = 16;
	char PROTOCOL_RESERVED = '0';

	String SETTING_GLOBAL = "Global";

	int FILE_SAVE_TYPE_IMAGE = 19;
	int FILE_SAVE_TYPE_AUDIO = 20;

	/**
	 * eventbus 优先级
	 */
	int SERVICE_EVENTBUS_PRIORITY = 10;

	/**
	 * 列表页每页个数
	 */
	int pageSize = 21;

	int yayaPageSize = 8;
}
