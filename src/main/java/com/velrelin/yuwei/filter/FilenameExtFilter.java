package com.velrelin.yuwei.filter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Locale;

/**
 * Accepts folders and the files whose extension is in the given list (case ignored). A null list
 * accepts no extension.
 */
public class FilenameExtFilter implements FilenameFilter {
    private HashSet<String> mExts = new HashSet<String>();

    public FilenameExtFilter(String[] exts) {
        if (exts != null) {
            for (String ext : exts) {
                mExts.add(ext.toLowerCase(Locale.US));
            }
        }
    }

    public boolean contains(String ext) {
        return mExts.contains(ext.toLowerCase(Locale.US));
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (new File(dir, filename).isDirectory()) {
            return true;
        }
        int dotPosition = filename.lastIndexOf('.');
        return dotPosition != -1 && contains(filename.substring(dotPosition + 1));
    }
}
