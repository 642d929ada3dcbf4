/*
 * Keeps string settings in a private SharedPreferences file, keyed by the enum constant's name.
 * The single instance is created eagerly, but sharedPreferences stays null until init runs, so
 * init must be called with a Context before any get or set.
 */
package com.velrelin.yuwei.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings; LOGINSERVER is the URL that answers with the message server's address.
 */
public class SystemConfigSp {

    private static final String FILE_NAME = "systemconfig.ini";

    private static SystemConfigSp systemConfigSp = new SystemConfigSp();

    private SharedPreferences sharedPreferences;

    public static SystemConfigSp instance() {
        return systemConfigSp;
    }

    public void init(Context ctx) {
        sharedPreferences = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getStrConfig(SysCfgDimension dimension) {
        // A key that was never set gives the empty default rather than null.
        return sharedPreferences.getString(dimension.name(), "");
    }

    public void setStrConfig(SysCfgDimension dimension, String value) {
        // commit writes synchronously and blocks the calling thread until the write finishes.
        sharedPreferences.edit().putString(dimension.name(), value).commit();
    }

    public enum SysCfgDimension {
        LOGINSERVER,
    }
}
