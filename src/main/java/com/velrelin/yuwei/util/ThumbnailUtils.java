package com.velrelin.yuwei.util;

/**
 * Thumbnails of a file live in a folder beside it: parent + CACHE_DIR + name (the parent of an
 * SMB file already ends with '/').
 */
public class ThumbnailUtils {
    public static final String CACHE_DIR = ".thumbnail/";
}
