/*
 * Callback contract for file tasks: start, per-path progress as copied and total sizes, success or
 * failure path lists, a file change, finish, and a cancel query.
 */
package com.velrelin.yuwei.listener;

import com.velrelin.yuwei.model.FileInfo;

public interface OnFileListener {
    void onSuccess(String... filePaths);
    void execute(String filePath, long copySize, long totalSize);
    void onFail(String... filePaths);
    void onStart();
    void onFileChanged(FileInfo fi);
    void onFinish();
    boolean onCancel();
}
