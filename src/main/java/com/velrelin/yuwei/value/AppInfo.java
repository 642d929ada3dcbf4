/*
 * Plain holder for an app version's number, name and URL.
 */
package com.velrelin.yuwei.value;

public class AppInfo {

    public String url;

    public int versionCode;

    public String versionName;

}
