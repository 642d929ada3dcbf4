package com.velrelin.yuwei.util;

import java.util.Set;

/**
 * Which entries the browsers list and the file operations touch.
 */
public class FileUtils {
    /** The same set as MimeUtils.docMimeTypesSet (one set, two names). */
    public static final Set<String> sDocMimeTypesSet = MimeUtils.docMimeTypesSet;

    /** System entries: the secure app folder, the device's listing files and thumbnail caches. */
    private static final String[] PROTECTED_NAMES = {".android_secure", ".filelist",
            ThumbnailUtils.CACHE_DIR.replace("/", "")};

    /**
     * False for system or protected entries (local or smb:// paths) that must be neither listed
     * nor copied, moved or deleted.
     */
    public static boolean isNormalFile(String absPath) {
        String name = getName(absPath);
        for (String p : PROTECTED_NAMES) {
            if (p.equals(name)) {
                return false;
            }
        }
        return true;
    }

    /** False for hidden (dot) entries. */
    public static boolean shouldShowFile(String absPath) {
        return !getName(absPath).startsWith(".");
    }

    private static String getName(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
