/*
 * Shared base for file services: it holds an optional progress-record DAO, a stop flag and a
 * transfer state that subclasses set to LOADING, CANCEL, FINISH or ERROR. delete and update pass
 * on to the DAO only when one is set, and otherwise do nothing. createAccessFile opens an SMB
 * random-access handle with retries until the stop flag is raised, which closeQueue does.
 */
package com.velrelin.yuwei.io;

import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.dao.FileOperationInfoDao;
import com.velrelin.yuwei.log.MyLog;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

public abstract class FileServiceImpl implements FileService {
    static final String TAG = FileServiceImpl.class.getSimpleName();
    /**
     * Used as the pause in milliseconds between failed open attempts, not as a connection timeout.
     */
    private static final int TIME_OUT = 5000;
    protected static final int LOADING = 1;
    protected static final int CANCEL = 2;
    protected static final int FINISH = 3;
    protected static final int ERROR = -1;
    protected FileOperationInfoDao fileOperationInfoDao;
    protected boolean isStop;
    protected int state;

    protected void closeQueue() {
        isStop = true;
    }

    @Override
    public void setFileOperationInfoDao(FileOperationInfoDao fileOperationInfoDao) {
        this.fileOperationInfoDao = fileOperationInfoDao;
    }

    @Override
    public void closeFileOperationInfoDao() {
        if (fileOperationInfoDao != null) fileOperationInfoDao.closeDb();
    }

    public void delete(String sourceFilePath, String destFilePath) {
        if (fileOperationInfoDao != null)
            fileOperationInfoDao.delete(sourceFilePath, destFilePath);
    }

    public void update(long compeleteSize, String sourceFilePath, String destFilePath) {
        if (fileOperationInfoDao != null)
            fileOperationInfoDao.update(compeleteSize, sourceFilePath, destFilePath);
    }

    /**
     * Tries up to 31 opens, pausing 5 s after each of the first 30 failures (about 150 s at most),
     * and returns null when the file is missing, the stop flag is set or every attempt fails.
     */
    protected SmbRandomAccessFile createAccessFile(String filepath, String mode) {
        int count = 0;
        SmbRandomAccessFile rf = null;
        while (!isStop && rf == null) {
            try {
                SmbFile file = SmbBuilder.getSmbFile(filepath);
                if (!file.exists()) {
                    // The finally block still runs before this return, so a missing file costs one
                    // 5 s pause.
                    return rf;
                }
                rf = new SmbRandomAccessFile(file, mode);
            } catch (Exception e) {
                e.printStackTrace();
                if (rf != null) try {
                    rf.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                rf = null;
            } finally {
                if (++count > 30) return rf;
                if (rf == null)//不通的话休眠一下等待
                    try {
                        Thread.sleep(TIME_OUT);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                MyLog.i(TAG, "========new connect=========" + rf);
            }
        }
        return rf;
    }

}
