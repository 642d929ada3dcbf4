package com.velrelin.yuwei.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    /**
     * The app's cache folder on external storage when it is mounted, else the internal one;
     * never null.
     */
    public static File getCacheDirectory(Context context) {
        File dir = null;
        if (AndroidUtils.isSDCardReady()) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
