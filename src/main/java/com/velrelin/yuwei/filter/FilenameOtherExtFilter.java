/*
 * Inverts a set of extension filters: contains returns true only when none of the given filters
 * contains the extension, so it matches whatever they leave over. An empty array makes every
 * extension match.
 */
package com.velrelin.yuwei.filter;

import java.util.Arrays;
import java.util.HashSet;

public class FilenameOtherExtFilter extends FilenameExtFilter {
    private HashSet<FilenameExtFilter> mExts = new HashSet<FilenameExtFilter>();

    public FilenameOtherExtFilter(FilenameExtFilter[] exts) {
        super(null);
        mExts.addAll(Arrays.asList(exts));
    }

    @Override
    public boolean contains(String ext) {
        for (FilenameExtFilter f : mExts) {
            if (f.contains(ext))
                return false;
        }
        return true;
    }
}
