package com.velrelin.yuwei.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * Broadcast address of the Wi-Fi network the phone is on, for the device discovery over UDP.
 */
public class GetBroadAddress {

    /**
     * The address with every host bit of the DHCP netmask set, e.g. 192.168.1.255 for
     * 192.168.1.23/24. Without DHCP data (no netmask) it is the limited broadcast 255.255.255.255.
     */
    public static String getBroadAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcp == null) {
            return "255.255.255.255";
        }
        // DhcpInfo holds addresses with the first byte in the lowest bits.
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        return (broadcast & 0xFF) + "." + ((broadcast >> 8) & 0xFF) + "."
                + ((broadcast >> 16) & 0xFF) + "." + ((broadcast >> 24) & 0xFF);
    }
}
