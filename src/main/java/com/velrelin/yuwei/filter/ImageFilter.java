/*
 * File-name filter that keeps names CheckTypeUtils.isImage accepts and ignores the directory
 * argument.
 */
package com.velrelin.yuwei.filter;

import com.velrelin.yuwei.util.CheckTypeUtils;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return CheckTypeUtils.isImage(filename);
    }
}
