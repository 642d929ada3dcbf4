/*
 * Callback contract for file operations: start and finish notices, plus reports of a file
 * appended, updated (old and new path, name and parent), deleted, or a parent folder's name list
 * changed.
 */
package com.velrelin.yuwei.listener;

import com.velrelin.yuwei.model.FileInfo;

public interface IOperationProgressListener {
    void onProgressStart();

    void onProgressFinish();

    void onFileAppended(FileInfo info);

    void onFileUpdated(String oldFilePath, String oldFileName,String oldParentPath,
                       String newFilePath, String newFileName,String newParentPath);

    void onFileDeleted(FileInfo info);

    void onFileChanged(String oldParentPath,String[] newFileNameArr);

}
