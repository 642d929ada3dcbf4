/*
 * Accepts every SMB listing entry, file or directory, that is not hidden.
 */
package com.velrelin.yuwei.filter;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class CustomFileFilter implements SmbFileFilter {
    @Override
    public boolean accept(SmbFile file) throws SmbException {
        return !file.isHidden();
    }
}
