/*
 * Holds the app's shared endpoint strings and fixed constants for talking to the device. The
 * device-dependent strings are an HTTP base on port 8080, the SMB paths under /public/, the
 * download URLs and the Firmware goform URLs. initIP is where they are all rewritten: it sets
 * HOSTNAME and HTTP_URL first, then rebuilds SmbPath, Download and Firmware from them. Any caller
 * that copied one of these strings keeps the old host after a change. The other nested classes
 * group fixed keys and numbers by topic, except Server, whose init points its update URLs at a
 * separate host.
 */
package com.velrelin.yuwei.activity;

import android.content.Context;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.log.MyLog;

import java.io.File;

public abstract class GlobalConsts {
    private static final String TAG = "GlobalConsts";

    /**
     * Used for the initial field values and restored by resetIP; it is a bare host, since the
     * other strings add the scheme and port themselves.
     */
    public final static String DEFAULT_IP = "10.168.168.1";
    /**
     * Current device host; only initIP changes it, together with HTTP_URL.
     */
    public static String HOSTNAME = DEFAULT_IP;
    /**
     * Inserted right after the host in the SMB paths but never in the HTTP URLs; it is read when a
     * path is built, so a change only applies from the next initIP or SmbPath.init.
     */
    public static String PORT = "";

    public static String HTTP_URL = "http://" + DEFAULT_IP + ":8080";

    /**
     * Goes through initIP rather than only setting HOSTNAME, so every derived URL and SMB path is
     * rebuilt for the default host too.
     */
    synchronized public static void resetIP() {
        initIP(DEFAULT_IP);
    }

    /**
     * Static synchronized, so concurrent initIP and resetIP calls run one after another instead of
     * mixing two hosts across these fields.
     */
    synchronized public static void initIP(String ip) {
        MyLog.v(TAG, "init ip: " + ip);

        // HTTP_URL must be set before the calls and assignments below, because Download.init and
        // every Firmware URL append a path to it; reordering would leave them on the previous
        // host.
        HOSTNAME = ip;
        HTTP_URL = "http://" + ip + ":8080";

        // SmbPath builds its paths from the raw ip and PORT, not from HTTP_URL.
        SmbPath.init(ip);
        Download.init();

        // Any endpoint added to Firmware must also be reassigned here, or it keeps the host it was
        // first built with.
        Firmware.UPDATE_PATH = "smb://" + ip + PORT + "/public/.update/";
        Firmware.GET_CARD_URL = HTTP_URL + "/goform/getCardStatus";
        Firmware.SET_CARDWORK_URL = HTTP_URL + "/goform/setStorageMode";
        Firmware.GET_CARDWORK_MODE_URL = HTTP_URL + "/goform/getStorageMode";
        Firmware.GET_SSID_URL = HTTP_URL + "/goform/getSSID";
        Firmware.SET_SSID_URL = HTTP_URL + "/goform/setSSID";
        Firmware.GET_PRODUCT_INFO_URL = HTTP_URL + "/goform/getDeviceInfo";
        Firmware.GET_DEVICE_MAC_URL = HTTP_URL + "/goform/getDeviceMacAddress";
        Firmware.GET_MOUTS_URL = HTTP_URL + "/goform/getMountStatus";
        Firmware.GET_AP_LIST_URL = HTTP_URL + "/goform/getApList";
        Firmware.GET_MAC_URL = HTTP_URL + "/goform/getLocalWifiMacAddress";
        Firmware.GET_BATT_URL = HTTP_URL + "/goform/getBattery";
        Firmware.GET_WIFIKEY_URL = HTTP_URL + "/goform/getWifiKey";
        Firmware.SET_WIFIKEY_URL = HTTP_URL + "/goform/setWifiKey";
        Firmware.SET_WIFIKEY_SSID_URL = HTTP_URL + "/goform/setWifiKeyAndSSID";
        Firmware.GET_FLASH_SIZE_URL = HTTP_URL + "/goform/getStorageSize";

        Firmware.GET_STORAGE_INFO_URL = HTTP_URL + "/goform/getStorageInfo";

        Firmware.UP_FIRM_WARE_URL = HTTP_URL + "/goform/upGradefirmware";
        Firmware.SET_CHARG_CURRENT = HTTP_URL + "/goform/setChargCurrent";
        Firmware.GET_CHARG_CURRENT = HTTP_URL + "/goform/getChargCurrent";
        Firmware.SET_WDS = HTTP_URL + "/goform/setWdsConnect";
        Firmware.GET_WDS = HTTP_URL + "/goform/getWdsStatus";
        Firmware.EXIT_WDS = HTTP_URL + "/goform/exitWdsMode";
        Firmware.SET_DATE_TIME = HTTP_URL + "/goform/setDateTime";
        Firmware.FILELIST_UPDATE = HTTP_URL + "/goform/filelistUpdate";

        Firmware.TURN_OFF_POWER = HTTP_URL + "/goform/turnOffPower";
        Firmware.GET_AUTO_POWER_OFF_TIME = HTTP_URL + "/goform/getAutoPowerOffTime";
        Firmware.SET_AUTO_POWER_OFF_TIME = HTTP_URL + "/goform/setAutoPowerOffTime";
        Firmware.GET_ETH_STATUS = HTTP_URL + "/goform/getEth1Status";

        Firmware.TURN_ON_NAS = HTTP_URL + "/goform/turnOnNas";
        Firmware.TURN_OFF_NAS = HTTP_URL + "/goform/turnOffNas";
        Firmware.GET_NAS_STATUS = HTTP_URL + "/goform/getNasStatus";
    }

    /**
     * Plain int codes; an int left at Java's default of 0 equals WIRELESS_MODE.
     */
    public static class WorkMode {
        public static final int PC_MODE = 1;
        public static final int WIRELESS_MODE = 0;
    }

    public static class Wifi {
        public static final int WIFICIPHER_NOPASSWORD = 0;
        public static final int WIFICIPHER_WPA = 1;
        public static final int WIFICIPHER_WEP = 2;
    }

    /**
     * As a nested static class, Firmware initializes on first use, so these initializers read
     * whatever HTTP_URL holds at that moment.
     */
    public static class Firmware {
        public static String UPDATE_PATH = "smb://" + DEFAULT_IP + "/public/.update/";
        public static String GET_CARD_URL = HTTP_URL + "/goform/getCardStatus";
        public static String SET_CARDWORK_URL = HTTP_URL + "/goform/setStorageMode";
        public static String GET_CARDWORK_MODE_URL = HTTP_URL + "/goform/getStorageMode";
        public static String GET_SSID_URL = HTTP_URL + "/goform/getSSID";
        public static String SET_SSID_URL = HTTP_URL + "/goform/setSSID";
        public static String GET_PRODUCT_INFO_URL = HTTP_URL + "/goform/getDeviceInfo";
        public static String GET_DEVICE_MAC_URL = HTTP_URL + "/goform/getDeviceMacAddress";
        public static String GET_MOUTS_URL = HTTP_URL + "/goform/getMountStatus";
        public static String GET_AP_LIST_URL = HTTP_URL + "/goform/getApList";
        public static String GET_MAC_URL = HTTP_URL + "/goform/getLocalWifiMacAddress";
        public static String GET_BATT_URL = HTTP_URL + "/goform/getBattery";
        public static String GET_WIFIKEY_URL = HTTP_URL + "/goform/getWifiKey";
        public static String SET_WIFIKEY_URL = HTTP_URL + "/goform/setWifiKey";
        public static String SET_WIFIKEY_SSID_URL = HTTP_URL + "/goform/setWifiKeyAndSSID";
        public static String GET_FLASH_SIZE_URL = HTTP_URL + "/goform/getStorageSize";

        public static String GET_STORAGE_INFO_URL = HTTP_URL + "/goform/getStorageInfo";

        public static String UP_FIRM_WARE_URL = HTTP_URL + "/goform/upGradefirmware";
        public static String SET_CHARG_CURRENT = HTTP_URL + "/goform/setChargCurrent";
        public static String GET_CHARG_CURRENT = HTTP_URL + "/goform/getChargCurrent";
        public static String SET_WDS = HTTP_URL + "/goform/setWdsConnect";
        public static String GET_WDS = HTTP_URL + "/goform/getWdsStatus";
        public static String EXIT_WDS = HTTP_URL + "/goform/exitWdsMode";
        public static String SET_DATE_TIME = HTTP_URL + "/goform/setDateTime";
        public static String FILELIST_UPDATE = HTTP_URL + "/goform/filelistUpdate";

        public static String TURN_OFF_POWER = HTTP_URL + "/goform/turnOffPower";
        public static String GET_AUTO_POWER_OFF_TIME = HTTP_URL + "/goform/getAutoPowerOffTime";
        public static String SET_AUTO_POWER_OFF_TIME = HTTP_URL + "/goform/setAutoPowerOffTime";
        public static String GET_ETH_STATUS = HTTP_URL + "/goform/getEth1Status";


        public static String TURN_ON_NAS = HTTP_URL + "/goform/turnOnNas";
        public static String TURN_OFF_NAS = HTTP_URL + "/goform/turnOffNas";
        public static String GET_NAS_STATUS = HTTP_URL + "/goform/getNasStatus";
    }

    public static class Download {
        public static String ADD_DOWNLOAD_URL = HTTP_URL + "/goform/fileDownLoad";
        public static String LIST_DOWNLOAD_URL = HTTP_URL + "/goform/fileDownLoadList";
        public static String OPERATION_DOWNLOAD_URL = HTTP_URL + "/goform/fileDownLoadOperation";

        /**
         * Reads only HTTP_URL, so it must run after HTTP_URL is updated, as initIP does.
         */
        public static void init() {
            ADD_DOWNLOAD_URL = HTTP_URL + "/goform/fileDownLoad";
            LIST_DOWNLOAD_URL = HTTP_URL + "/goform/fileDownLoadList";
            OPERATION_DOWNLOAD_URL = HTTP_URL + "/goform/fileDownLoadOperation";
        }
    }

    public static class Tab {
        public static final int DEFAULT_OFFSCREEN_PAGES = 2;
        public static final int MY_DEVICE_INDEX = 0;
        public static final int WIRELESS_DISK_INDEX = 1;
    }

    public static class SMB {
        public static final String DEFAULT_USERNAME = "admin";
        public static final String DEFAULT_PASSWORD = "admin";
    }

    public static class SmbPath {
        /**
         * Private, so the camera folder is only reachable through getCameraPath, which adds the
         * localized subfolders.
         */
        private static String SMB_CAMERA_PATH = "smb://" + DEFAULT_IP + PORT + "/public/";
        public static String SMB_CONTACTS_PATH = "smb://" + DEFAULT_IP + PORT + "/public/.backup/.contacts/";
        public static String SMB_CALENDAR_EVENTS_PATH = "smb://" + DEFAULT_IP + PORT + "/public/.backup/.events/";

        public static void init(String ip) {
            MyLog.v(TAG, "init SMB ip: " + ip);

            SMB_CAMERA_PATH = "smb://" + ip + PORT + "/public/";
            SMB_CONTACTS_PATH = "smb://" + ip + PORT + "/public/.backup/.contacts/";
            SMB_CALENDAR_EVENTS_PATH = "smb://" + ip + PORT + "/public/.backup/.events/";
        }

        /**
         * Needs a Context because the three folder names are string resources. With resource
         * values A, B and C, the result is SMB_CAMERA_PATH followed by A/B/C/, ending in a slash
         * ready for a file name.
         */
        public static String getCameraPath(Context context) {
            StringBuffer buff = new StringBuffer();
            buff.append(SmbPath.SMB_CAMERA_PATH);
            buff.append(context.getString(R.string.naming_backup));
            buff.append("/");
            buff.append(context.getString(R.string.naming_album));
            buff.append("/");
            buff.append(context.getString(R.string.naming_camera));
            buff.append("/");
            return buff.toString();
        }
    }

    public static class Path {
        /**
         * File.separator makes SDCARD_PATH that separator followed by sdcard.
         */
        public static final String ROOT_PATH = File.separator;
        public static final String SDCARD_PATH = ROOT_PATH + "sdcard";
    }

    public static class Config {
        public static final boolean DEBUG = true;
    }

    public static class Broadcast {
        public static final int SOURCE_PORT = 9999;
        public static final int TARGET_PORT = 9083;
        public static final int TIMEOUT = 5000;
        public static final String UDP_TAG = "www.devicehub.example";
        public static final int UDP_ID = 10;
    }

    /**
     * The update server: version XML (HOST), the wizard's JSON answers (APK_URL + "phone"|"pad",
     * FIRMWARE_URL + "&device=" + type) and the internet probe. init points them at another host.
     */
    public static class Server {
        /**
         * Base for the two update URLs; assigning it directly does not rebuild them, only init
         * does.
         */
        public static String HOST = "http://203.0.113.10";
        public static String FIRMWARE_URL = HOST + "/update/firmware/version.json?os=android";
        public static String APK_URL = HOST + "/update/app/version.json?device=";
        public static String INTERNET_URL = "http://www.baidu.com/";

        /**
         * Rebuilds the two update URLs from the given host the same way the initializers do;
         * INTERNET_URL is left unchanged.
         */
        public static void init(String host) {
            HOST = host;
            FIRMWARE_URL = host + "/update/firmware/version.json?os=android";
            APK_URL = host + "/update/app/version.json?device=";
        }
    }

    /**
     * Intent extra keys; IMAGES carries the path list that ImageGridActivity reads in onCreate and
     * passes on to ImagePagerActivity.
     */
    public static class Extra {
        public static final String IMAGES = "mc_image_list";
        public static final String SUBTITLE_FILE = "mc_subtitle_file";
        public static final String AUDIOS = "mc_audio_list";
        public static final String FILE_CATEGORY = "FileCategory";
        public static final String WEB_CONTENT = "com.metaarchit.yp.WebContent";
        public static final String WEB_JS_ENABLED = "com.metaarchit.yp.WebJavaScriptEnabled";
        public static final String WEB_TITLE = "com.metaarchit.yp.WebTitle";
        public static final String WEB_URL = "com.metaarchit.yp.WebUrl";
    }
}
