package com.velrelin.yuwei.update;

/**
 * One entry of the update server's version XML (RequestDataFromWeb.parseXml): the app's
 * android_version.xml or the firmware's version.xml. All values are kept as the text of the XML.
 */
public class UpdateInfo {
    // app: integer versionCode; firmware: unused
    private String versionCode;
    // firmware: "Va.b.c"
    private String versionName;
    private String url;
    // firmware: URL of the .md5 file that goes with url
    private String urlMd5;
    private String foreUpdate;
    private String bz;

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlMd5() {
        return urlMd5;
    }

    public void setUrlMd5(String urlMd5) {
        this.urlMd5 = urlMd5;
    }

    public void setForeUpdate(String foreUpdate) {
        this.foreUpdate = foreUpdate;
    }

    public void setBz(String bz) {
        this.bz = bz;
    }

    @Override
    public String toString() {
        return "UpdateInfo{versionCode=" + versionCode + ", versionName=" + versionName + ", url=" + url
                + ", urlMd5=" + urlMd5 + ", foreUpdate=" + foreUpdate + ", bz=" + bz + "}";
    }
}
