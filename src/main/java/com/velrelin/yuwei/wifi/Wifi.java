/*
 * Holds a saved network's SSID and id, with a connection state taken from the constants below that
 * starts at UNKNOW.
 */
package com.velrelin.yuwei.wifi;

public class Wifi {

	public static final int UNKNOW = -1;
	public static final int NOT_CONNECT = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;

	public String ssid;
	public int networkId;
	public int state = UNKNOW;

	public Wifi(String ssid, int networkId) {
		super();
		this.ssid = ssid;
		this.networkId = networkId;
	}

	@Override
	public boolean equals(Object o) {
		// Two instances are equal when SSID and network id both match; otherwise the check falls
		// back to object identity.
		if (o instanceof Wifi) {
			Wifi srcWifi = (Wifi) o;
			if (ssid.equals(srcWifi.ssid) && networkId == srcWifi.networkId) {
				return true;
			}
		}
		return super.equals(o);
	}
}
