/*
 * jcifs name filter that keeps SMB entries whose name CheckTypeUtils.isVCF accepts; the parent
 * directory argument is ignored.
 */
package com.velrelin.yuwei.filter;

import com.velrelin.yuwei.util.CheckTypeUtils;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class SmbVcfFileFilter implements SmbFilenameFilter {

    @Override
    public boolean accept(SmbFile dir, String name) throws SmbException {
        return CheckTypeUtils.isVCF(name);
    }
}
