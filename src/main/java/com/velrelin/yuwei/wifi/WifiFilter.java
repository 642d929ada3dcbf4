/*
 * Decides from the SSID alone whether a network is accepted.
 */
package com.velrelin.yuwei.wifi;

public interface WifiFilter {

	public boolean accept(String ssid);
}
