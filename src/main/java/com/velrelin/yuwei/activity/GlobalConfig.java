/*
 * Holds shared device and connection state as public fields that callers read and set directly.
 * workMode 0 means wireless and 1 means PC. switchMode sets the mode, flags the view for reset
 * and, with a TF card, marks it loaded. isLoaded needs wireless mode, plus loadedTfcard when
 * isTfcard is set.
 */
package com.velrelin.yuwei.activity;

import com.velrelin.yuwei.log.MyLog;

public class GlobalConfig {
	public String productType;
	public String sn;
	public boolean netStatus;

	public boolean connectedWireless = false;
	public int workMode = 0;

	public boolean isTfcard = false;
	public boolean loadedTfcard = false;
	public boolean existTfcard = false;
	public boolean isBattery = false;

	public String bridgingSSID = null;
	public boolean bridgingHotspot = false;

	public boolean resetHttpServer = false;
	public boolean resetSbmView = false;

	/**
	 * Leaves workMode, loadedTfcard, existTfcard, netStatus, the bridging fields and both reset
	 * flags unchanged.
	 */
	public void reset() {
		connectedWireless = false;
		productType = "";
		sn = "";
		isTfcard = false;
		isBattery = false;
	}

	public void initBridging() {
		bridgingSSID = null;
		netStatus = false;
	}

	public void switchMode(int mode) {
		this.workMode = mode;
		this.resetSbmView = true;
		if (isTfcard) {
			this.loadedTfcard = true;
		}
	}

	public boolean isLoaded() {
		MyLog.d("GlobalConfig", "isTfcard = " + isTfcard + "\tisWirelessMode() = "
				+ isWirelessMode() + "\tloadedTfcard= " + loadedTfcard
				+ " workMode=" + workMode);
		boolean loaded = true;
		// For example, workMode 0 with isTfcard true and loadedTfcard false returns false.
		if (this.isTfcard) {
			loaded = isWirelessMode() && loadedTfcard;
		} else {
			loaded = isWirelessMode();
		}
		return loaded;
	}

	public boolean isWirelessMode() {
		return workMode == 0;
	}

	public boolean isPcMode() {
		return workMode == 1;
	}

	public boolean isNas() {
		return ProduceUtils.checkNAS(productType);
	}

}
