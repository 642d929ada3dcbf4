/*
 * Hands out one SharedPreferences wrapper for the current account, backed by the file "User_" + id
 * + ".ini".
 */
package com.velrelin.yuwei.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of one signed-in account, kept in a file of its own per user id.
 */
public class ConfigurationSp {

    private static ConfigurationSp configurationSp;

    private final long loginId;
    private final SharedPreferences sharedPreferences;

    private ConfigurationSp(Context ctx, long loginId) {
        this.loginId = loginId;
        this.sharedPreferences = ctx.getSharedPreferences("User_" + loginId + ".ini", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigurationSp instance(Context ctx, long loginId) {
        // Only one instance lives at a time: asking for user 5 after user 3 replaces it. ctx is
        // used only when the instance is rebuilt.
        if (configurationSp == null || configurationSp.loginId != loginId) {
            configurationSp = new ConfigurationSp(ctx, loginId);
        }
        return configurationSp;
    }
}
