/*
 * Static wrappers around android.util.Log: v and d are logged only while DEBUG is true, i and e
 * always. A null message is logged as the text "null".
 */
package com.velrelin.yuwei.log;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under the given tag.
 */
public class MyLog {

    /**
     * Public and mutable, so any code can switch it at run time; it silences only v and d.
     */
    public static boolean DEBUG = true;

    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
