/*
 * Holds the update URLs and the address and port the HTTP server last bound; IP and PORT keep
 * these defaults until HTTPServer.run succeeds.
 */
package com.velrelin.yuwei.stream;

public class HttpUtil {

    //app和firmware升级地址
    public static final String APK_UPDATE_URL = "http://203.0.113.10/update/app/android_version.xml";
    public static final String FIRMWARE_UPDATE_URL = "http://203.0.113.10/update/firmware/version.xml";

    public static String IP = "127.0.0.1";
    public static int PORT = 0;
}
