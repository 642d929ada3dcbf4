package com.velrelin.yuwei.util;

import android.os.Environment;

import java.io.File;

/**
 * The update download folder and file deletion.
 */
public class FileTools {

    /** Where app and firmware update packages are downloaded. */
    public static String update_cache = Environment.getExternalStorageDirectory().getPath() + "/yuwei/update_cache";

    public enum State {
        success, fail
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean DeleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    DeleteFile(child);
                }
            }
        }
        return file.delete();
    }
}
