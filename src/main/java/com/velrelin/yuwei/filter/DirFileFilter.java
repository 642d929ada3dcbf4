/*
 * Accepts only SMB entries that are directories and are not hidden.
 */
package com.velrelin.yuwei.filter;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class DirFileFilter implements SmbFileFilter {
    @Override
    public boolean accept(SmbFile file) throws SmbException {
        return !file.isHidden() && file.isDirectory();
    }
}
