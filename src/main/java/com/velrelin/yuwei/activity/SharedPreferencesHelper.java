/*
 * Static accessors that keep customization data, update info, Wi-Fi credentials, the connected
 * product's identity and a firmware-upgrade flag in one private preferences file named by
 * MAIN_PREFERENCES_KEY. Each store method writes its group of keys through one editor and saves
 * with commit, which writes synchronously; its boolean result is not checked. Each getter reads
 * back with a fixed default when the key is absent.
 */
package com.velrelin.yuwei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.velrelin.yuwei.model.ProductInfo;
import com.velrelin.yuwei.value.AppInfo;
import com.velrelin.yuwei.value.CustomizeInfo;
import com.velrelin.yuwei.wifi.WifiHelper;

public class SharedPreferencesHelper {

    /**
     * Name of the single preferences file used by every method here; it is public so other code
     * can open the same file.
     */
    public static final String MAIN_PREFERENCES_KEY = "setting_info";

    private static final String CUSTOMIZE_NAME = "CUSTOMIZE_NAME";
    private static final String CUSTOMIZE_VALUE = "CUSTOMIZE_VALUE";
    private static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    private static final String APP_VERSION_NAME = "APP_VERSION_NAME";
    private static final String APP_URL = "APP_URL";
    private static final String SHARED_PREFS_KEY_SSID = "currentSsid";
    private static final String SHARED_PREFS_KEY_BSSID = "currentBssid";
    private static final String CURRENT_PRODUCT_TYPE = "currentProductType";
    private static final String APP_FIRMWARE_VERSION = "firmwareVersion";
    private static final String APP_HARDWARE_VERSION = "hardwareVersion";
    private static final String APP_SN = "sn";
    private static final String BRIDGING_SSID = "bridging_ssid";
    private static final String BRIDGING_PRE_SHARED_KEY = "bridging_preSharedKey";
    private static final String APP_SSID = "hotspot_ssid";
    private static final String APP_KEY = "hotspot_preSharedKey";
    private static final String IS_UPGRADE_FIRMWARE = "isUpgradeFirmware";

    public static String getCustomizeName(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(CUSTOMIZE_NAME, "");
    }

    /**
     * Stores the name plus the string from getExtValue; getCustomizeInfo passes that string to
     * decoding to rebuild the object.
     */
    public static void storeCustomizeInfo(Context context, CustomizeInfo customizeInfo) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(CUSTOMIZE_NAME, customizeInfo.name);
        edit.putString(CUSTOMIZE_VALUE, customizeInfo.getExtValue());

        edit.commit();
    }

    public static CustomizeInfo getCustomizeInfo(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        CustomizeInfo customizeInfo = new CustomizeInfo();
        customizeInfo.name = sp.getString(CUSTOMIZE_NAME, "");
        customizeInfo.decoding(sp.getString(CUSTOMIZE_VALUE, ""));
        return customizeInfo;
    }

    public static void storeAppInfo(Context context, AppInfo appInfo) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(APP_VERSION_CODE, appInfo.versionCode);
        edit.putString(APP_VERSION_NAME, appInfo.versionName);
        edit.putString(APP_URL, appInfo.url);
        edit.commit();
    }

    /**
     * Keeps the keys but blanks them. getAppInfo afterwards still returns an object, with an empty
     * url and versionCode -1, rather than null.
     */
    public static void clearAppInfo(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(APP_VERSION_CODE, -1);
        edit.putString(APP_VERSION_NAME, "");
        edit.putString(APP_URL, "");
        edit.commit();
    }

    /**
     * Returns null only when APP_URL has never been written. The URL's presence decides whether
     * the other two fields are read.
     */
    public static AppInfo getAppInfo(Context context) {
        AppInfo appInfo = null;
        SharedPreferences sp = getSharedPreferences(context);
        String appInfoUrl = sp.getString(APP_URL, null);
        if (appInfoUrl != null) {
            appInfo = new AppInfo();
            appInfo.url = appInfoUrl;
            appInfo.versionCode = sp.getInt(APP_VERSION_CODE, -1);
            appInfo.versionName = sp.getString(APP_VERSION_NAME, "");
        }
        return appInfo;
    }

    /**
     * Saves the SSID and BSSID that WifiHelper reports at the moment of the call, so the getters
     * later return that snapshot.
     */
    public static void storeCurrentSsidAndBssid(Activity activity) {
        SharedPreferences sp = getSharedPreferences(activity);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SHARED_PREFS_KEY_SSID, WifiHelper.getInstance(activity).getCurrentSsid());
        edit.putString(SHARED_PREFS_KEY_BSSID, WifiHelper.getInstance(activity).getCurrentBssid());
        edit.commit();
    }

    /**
     * Defaults to null when nothing is saved, unlike the SSID getter.
     */
    public static String getCurrentBssid(Activity activity) {
        SharedPreferences mSharedPrefs = getSharedPreferences(activity);
        return mSharedPrefs.getString(SHARED_PREFS_KEY_BSSID, null);
    }

    public static String getCurrentSsid(Activity activity) {
        SharedPreferences mSharedPrefs = getSharedPreferences(activity);
        return mSharedPrefs.getString(SHARED_PREFS_KEY_SSID, "");
    }

    public static String getFirmwareVersion(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String appVersion = "";
        // getString throws ClassCastException if the key holds a non-string value. In that case
        // the error is logged and an empty version is returned, while a missing key gives "0.0.0".
        try {
            appVersion = sp.getString(APP_FIRMWARE_VERSION, "0.0.0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public static String getProductSn(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(APP_SN, "");
    }

    /**
     * True only when the stored serial number equals sn exactly; a null sn gives false.
     */
    public static boolean snIsValid(Context context, String sn) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(APP_SN, "").equals(sn);
    }

    /**
     * All four values are written together in one commit, replacing the previous product's
     * entries.
     */
    public static void storeCurrentProduct(Context context,
                                           String currentProductType,
                                           String currentFirmwareVersion,
                                           String currentHardwareVersion,
                                           String currentSn) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(CURRENT_PRODUCT_TYPE, currentProductType);
        edit.putString(APP_FIRMWARE_VERSION, currentFirmwareVersion);
        edit.putString(APP_HARDWARE_VERSION, currentHardwareVersion);
        edit.putString(APP_SN, currentSn);
        edit.commit();
    }

    /**
     * Reads the four values stored by storeCurrentProduct. If a read throws, the fields not yet
     * read keep their empty starting values. For example, a failure on the firmware key leaves
     * firmware, hardware and sn empty, even though the normal defaults for the two versions are
     * "0.0.0".
     */
    public static ProductInfo getCurrentProduct(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String type = "";
        String firmware = "";
        String hardware = "";
        String sn = "";
        try {
            type = sp.getString(CURRENT_PRODUCT_TYPE, "");
            firmware = sp.getString(APP_FIRMWARE_VERSION, "0.0.0");
            hardware = sp.getString(APP_HARDWARE_VERSION, "0.0.0");
            sn = sp.getString(APP_SN, "");
        } catch (Exception ignored) {
        }
        return new ProductInfo(type, firmware, hardware, sn);
    }

    /**
     * Only one bridging network is remembered; storing another overwrites both values.
     */
    public static void storeBridgingWifi(Context context,
                                         String bridgingSsid,
                                         String bridgingPreSharedKey) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(BRIDGING_SSID, bridgingSsid);
        edit.putString(BRIDGING_PRE_SHARED_KEY, bridgingPreSharedKey);
        edit.commit();
    }

    /**
     * Returns the saved key only when SSID exactly matches the saved bridging SSID, and otherwise
     * returns an empty string. A null SSID never matches.
     */
    public static String getPasswordByBridgingSsid(Context context, String SSID) {
        SharedPreferences sp = getSharedPreferences(context);
        String bridgingSsid = sp.getString(BRIDGING_SSID, "");
        return bridgingSsid.equals(SSID) ? sp.getString(BRIDGING_PRE_SHARED_KEY, "") : "";
    }

    /**
     * Saves the hotspot credentials, which the two getters below read back separately.
     */
    public static void storeHotspot(Context context, String nasSsid, String nasPassword) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(APP_SSID, nasSsid);
        edit.putString(APP_KEY, nasPassword);
        edit.commit();
    }

    public static String getHotspotSsid(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(APP_SSID, "");
    }

    public static String getHotspotPassword(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(APP_KEY, "");
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(
                MAIN_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Flag read by getIsUpgradeFirmware, which returns false when it has never been stored.
     */
    public static void storeIsUpgradeFirmware(Context context, boolean isUpgradeFirmware) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(IS_UPGRADE_FIRMWARE, isUpgradeFirmware);
        edit.commit();
    }

    public static boolean getIsUpgradeFirmware(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getBoolean(IS_UPGRADE_FIRMWARE, false);
    }


}
