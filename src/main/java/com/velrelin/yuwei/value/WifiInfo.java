/*
 * Describes a scanned network or a hotspot, and sorts entries with the strongest level first.
 */
package com.velrelin.yuwei.value;

public class WifiInfo implements Comparable<WifiInfo> {

	public String SSID;
	public String capabilities;
	public int type;
	public String password;
	public int level;
	public boolean isHotspot; // 当前wifi是否是热点
	public int channel;
	public String keyIndex;

	public WifiInfo() {
	}

	public WifiInfo(boolean isHotspot) {
		SSID = "";
		capabilities = "";
		password = "";
		this.isHotspot = isHotspot;
		this.level = 100;
	}

	@Override
	public int compareTo(WifiInfo info) {
		// The result is negative when this level is higher, so an entry at level 80 comes before
		// one at 40.
		return info.level - this.level;
	}
}
