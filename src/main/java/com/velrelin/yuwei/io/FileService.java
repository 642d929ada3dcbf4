/*
 * Contract for creating folders, moving, copying and transferring files with progress reported to
 * an OnFileListener, plus a settable FileOperationInfoDao that can be closed when done.
 */
package com.velrelin.yuwei.io;

import com.velrelin.yuwei.dao.FileOperationInfoDao;
import com.velrelin.yuwei.listener.OnFileListener;

public interface FileService {

    String createFolder(String path, String name);

    boolean move(String sourceFilePath, String destFilePath);

    void copy(String sourceFilePath, String outPath, OnFileListener listener);

    void transfer(boolean deleteSource, String sourceFilePath, String destFileDir, OnFileListener listener);

    void setFileOperationInfoDao(FileOperationInfoDao fileOperationInfoDao);

    void closeFileOperationInfoDao();

}
