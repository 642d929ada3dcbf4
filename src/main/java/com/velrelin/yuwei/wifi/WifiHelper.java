package com.velrelin.yuwei.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.velrelin.yuwei.log.MyLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi over Android's WifiManager: the current network, the saved networks, joining
 * one of them, and the phone's own access point (hotspot).
 * Every SSID this class hands out or takes is plain, without the quotes WifiManager puts around
 * it, so values stored from getCurrentSsid compare equal with those of getAvailableWifi.
 */
public class WifiHelper {
    private static final String TAG = "WifiHelper";

    /** WifiManager.WIFI_AP_STATE_ENABLED (hidden). */
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private static WifiHelper instance;

    private final Context appContext;
    private final WifiManager wifiManager;

    private WifiHelper(Context context) {
        this.appContext = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new WifiHelper(appContext);
        }
        return instance;
    }

    /**
     * SSID of the network the phone is joined to, without quotes; "" when there is none.
     */
    public String getCurrentSsid() {
        android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : stripQuotes(info.getSSID());
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            return "";
        }
        return ssid;
    }

    /**
     * BSSID (the access point's MAC) of the current network, or null when not joined.
     */
    public String getCurrentBssid() {
        android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Whether the phone's own access point is on. The call is hidden from apps, so any refusal
     * counts as off.
     */
    public boolean wifiApIsEnabled() {
        try {
            Method method = WifiManager.class.getMethod("getWifiApState");
            return ((Integer) method.invoke(wifiManager)) == WIFI_AP_STATE_ENABLED;
        } catch (Throwable e) {
            MyLog.d(TAG, "wifiApIsEnabled: " + e);
            return false;
        }
    }

    public WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = WifiManager.class.getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Throwable e) {
            MyLog.d(TAG, "getWifiApConfiguration: " + e);
            return null;
        }
    }

    /**
     * An empty key makes an open access point, any other a WPA one.
     */
    public boolean setWifiApEnabled(String ssid, String key, boolean enabled) {
        return setWifiApEnabled(ssid, key, key == null || key.length() == 0 ? 0 : 1, enabled);
    }

    /**
     * Turns the phone's access point on with the given SSID and key, or off. type follows
     * GlobalConsts.Wifi: 0 open, otherwise protected by key. Station Wi-Fi is turned off first,
     * since the two cannot run together. Returns false when the system refuses (newer Android
     * versions do not let apps start an access point with their own settings).
     */
    public boolean setWifiApEnabled(String ssid, String key, int type, boolean enabled) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = stripQuotes(ssid);
        if (type == 0 || key == null || key.length() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = key;
        }
        try {
            if (enabled && wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            boolean result = (Boolean) method.invoke(wifiManager, config, enabled);
            MyLog.d(TAG, "setWifiApEnabled " + config.SSID + " " + enabled + " >> " + result);
            return result;
        } catch (Throwable e) {
            MyLog.e(TAG, "setWifiApEnabled refused: " + e);
            return false;
        }
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * Joins the saved network with this SSID. False when no saved network has it.
     */
    public boolean connectionWifi(String ssid) {
        String plain = stripQuotes(ssid);
        for (Wifi wifi : getAvailableWifi()) {
            if (wifi.ssid.equals(plain)) {
                return connectionWifi(wifi.networkId);
            }
        }
        MyLog.d(TAG, "connectionWifi: no saved network " + plain);
        return false;
    }

    public boolean connectionWifi(int networkId) {
        boolean result = wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        MyLog.d(TAG, "connectionWifi " + networkId + " >> " + result);
        return result;
    }

    /**
     * The networks saved on the phone.
     */
    public ArrayList<Wifi> getAvailableWifi() {
        ArrayList<Wifi> wifis = new ArrayList<Wifi>();
        List<WifiConfiguration> configs = null;
        try {
            configs = wifiManager.getConfiguredNetworks();
        } catch (SecurityException e) {
            MyLog.e(TAG, "getConfiguredNetworks: " + e);
        }
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                String ssid = stripQuotes(config.SSID);
                if (ssid != null) {
                    wifis.add(new Wifi(ssid, config.networkId));
                }
            }
        }
        return wifis;
    }

    /**
     * Channel of a frequency in MHz, 0 when it is none of the 2.4 or 5 GHz channels.
     */
    public static int getChannel(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency >= 2412 && frequency <= 2472) {
            return (frequency - 2407) / 5;
        }
        if (frequency >= 5170 && frequency <= 5825) {
            return (frequency - 5000) / 5;
        }
        return 0;
    }

    private static String stripQuotes(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
