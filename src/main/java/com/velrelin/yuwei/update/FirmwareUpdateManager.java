/*
 * Runs a firmware download as two chained HTTP downloads, first the MD5 file and then the firmware
 * binary, and announces the outcome on the default EventBus. A single shared instance comes from
 * getInstance, which refreshes its context and UpdateInfo, and Update() starts the chain.
 * Downloads go through RequestDataFromWeb.getFileFromHttp into the update cache directory, and its
 * listener callbacks drive the next step: a finished MD5 starts the binary download, a finished
 * binary posts success, and any failure posts fail. The static isUpdate flag is set when the chain
 * starts and cleared on each terminal outcome, so a second Update() during a running chain is
 * ignored.
 */
package com.velrelin.yuwei.update;

import android.content.Context;

import com.velrelin.yuwei.event.UpgradeEvent;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.FileTools;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class FirmwareUpdateManager {
    private static final String TAG = FirmwareUpdateManager.class.getSimpleName();

    private Context mContext;
    /**
     * Lazily created single instance; its context and UpdateInfo are overwritten on every
     * getInstance call.
     */
    private static FirmwareUpdateManager thiz;

    private UpdateInfo mUpdateInfo;
    /**
     * Static so isUpdating() can be queried without an instance; true from Update() until the
     * chain ends in success or failure.
     */
    private static boolean isUpdate = false;
    /**
     * Last whole-number percent posted, used to drop progress reports that truncate to the same
     * value.
     */
    private int preProgress = 0;

    private FirmwareUpdateManager() {
    }

    /**
     * 获取此类的单例
     */
    public static FirmwareUpdateManager getInstance(Context cont, UpdateInfo updateInfo) {
        if (thiz == null) {
            thiz = new FirmwareUpdateManager();
            // The flag is reset only when the instance is first created, not on later calls.
            isUpdate = false;
        }
        // The application context is kept rather than the caller's, replacing any previous one.
        thiz.mContext = cont.getApplicationContext();
        thiz.mUpdateInfo = updateInfo;

        return thiz;
    }

    public static boolean isUpdating() {
        return isUpdate;
    }

    public void Update() {
        if (!isUpdate) {
            isUpdate = true;
            startDownloadFirmware(mUpdateInfo.getUrlMd5());
        }
    }

    /**
     * 开始下载，先下载md5文件，再下载bin文件
     * @param url
     */
    private void startDownloadFirmware(String url) {
        // The step is decided by comparing the URL to the MD5 URL: that URL saves as firmware.md5,
        // any other as firmware.bin.
        final String fileName = url.equals(mUpdateInfo.getUrlMd5()) ? "firmware.md5" : "firmware.bin";
        // Request code -1 is fixed, so both steps of the chain share it.
        RequestDataFromWeb.getFileFromHttp(-1L, url, FileTools.update_cache + "/" + fileName, new FileDownloadListener() {
            @Override
            public void onGetFileLenth(long request_code, double file_lenth) {

            }

            @Override
            public void onStopDownloadFile(long request_code, State state) {

            }

            @Override
            public void onReportProgress(long request_code, double progress) {
                MyLog.d(TAG, "progress = " + progress);

                if (fileName.endsWith("bin")) {
                    // Example: reports of 25.3 and 25.9 both truncate to 25, so only the first
                    // posts an event.
                    if (preProgress != (int)progress) {
                        preProgress = (int) progress;
                        sendDownloadProgress(preProgress);
                    }
                }
            }

            @Override
            public void onDownLoadFileFinish(long request_code, State state) {
                if (state != State.success) {
                    isUpdate = false;
                    sendDownloadResult(false);
                } else {
                    File firmwareFile = new File(FileTools.update_cache + "/" + fileName);
                    if (!firmwareFile.exists()) {
                        isUpdate = false;
                       sendDownloadResult(false);
                    } else {
                        if (fileName.endsWith("md5")) {
                            MyLog.d(TAG, "下载完成MD5文件，继续下载bin文件");
                           // Recursing with the binary URL starts the second step, and isUpdate
                           // stays true across it.
                           startDownloadFirmware(mUpdateInfo.getUrl());
                        } else {
                            isUpdate = false;

                            MyLog.d(TAG, "下载完成bin文件，两个文件下载完毕");
                            sendDownloadResult(true);
                        }
                    }
                }
            }

        });
    }

    /**
     * 发送下载固件结果的事件
     * @param isSuccess
     */
    private void sendDownloadResult(boolean isSuccess) {
        if (isSuccess) {
            EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_DOWNLOAD_SUCCESS));
        } else {
            EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_DOWNLOAD_FAIL));
        }
    }

    /**
     * 固件下载进度事件
     * @param progress
     */
    private void sendDownloadProgress(int progress) {
        UpgradeEvent upgradeEvent = new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_DOWNLOAD_PROGRESS);
        upgradeEvent.setProgress(progress);
        EventBus.getDefault().post(upgradeEvent);
    }
}
