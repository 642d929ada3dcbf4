/*
 * Callbacks for one asynchronous download, tagged with its request code: total length, percent
 * progress, finish state, and stop.
 */
package com.velrelin.yuwei.update;

public interface FileDownloadListener {
    public enum State {
        busy, success, fail, connect_fail
    }

    public void onGetFileLenth(long request_code, double file_lenth);

    public void onReportProgress(long request_code, double progress);

    public void onDownLoadFileFinish(long request_code, State state);

    public void onStopDownloadFile(long request_code, State state);
}
