/*
 * Runs the app's self-update through one shared instance. getInstance stores the calling screen
 * and the APK URL. Update opens the progress dialog, picks a file name and starts the download
 * through RequestDataFromWeb, and the listener posts dialog changes to the main thread. The static
 * isUpdate flag makes Update return at once until the finish or stop callback clears it. On
 * success with the file on disk the installer is opened; otherwise a failure toast is shown.
 */
package com.velrelin.yuwei.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.dialog.UpgradeLoadingDialog;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.FileTools;

import java.io.File;

/**
 * Downloads a new APK (About's "check update") into FileTools.update_cache, shows the progress in
 * UpgradeLoadingDialog and opens the system installer when the file is complete. One download at a
 * time, like FirmwareUpdateManager.
 */
public class ApkUpdateManager {
    private static final String TAG = ApkUpdateManager.class.getSimpleName();
    /**
     * Passed to getFileFromHttp; the callbacks here ignore the code they get back.
     */
    private static final long REQUEST_CODE = -2L;

    private static ApkUpdateManager thiz;
    /**
     * Static, set when a download starts and cleared by the finish or stop callback; getInstance
     * resets it only when it first creates the instance.
     */
    private static boolean isUpdate = false;

    private Context mContext;
    private String mApkUrl;
    /**
     * Last whole percent shown, so the dialog text changes only when the integer part does.
     */
    private int preProgress = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ApkUpdateManager() {
    }

    /**
     * context must be the screen that shows the progress dialog.
     */
    public static ApkUpdateManager getInstance(Context context, String apkUrl) {
        if (thiz == null) {
            thiz = new ApkUpdateManager();
            isUpdate = false;
        }
        // Context and URL are replaced on every call, so the screen of the latest caller is the
        // one the next Update uses.
        thiz.mContext = context;
        thiz.mApkUrl = apkUrl;
        return thiz;
    }

    public void Update() {
        if (isUpdate) {
            return;
        }
        isUpdate = true;
        preProgress = 0;

        // Copied into finals so the callbacks of this run keep its context and dialog even if
        // getInstance swaps mContext meanwhile.
        final Context context = mContext;
        final UpgradeLoadingDialog dialog = UpgradeLoadingDialog.getInstance(context);
        dialog.setMsg("正在下载（0%）...");
        dialog.show();

        String[] strs = mApkUrl == null ? new String[]{""} : mApkUrl.split("/");
        String fileName = strs[strs.length - 1].endsWith(".apk") ? strs[strs.length - 1] : "update.apk";
        final File apkFile = new File(FileTools.update_cache + "/" + fileName);
        MyLog.d(TAG, "download " + mApkUrl + " -> " + apkFile.getPath());

        RequestDataFromWeb.getFileFromHttp(REQUEST_CODE, mApkUrl, apkFile.getPath(), new FileDownloadListener() {
            @Override
            public void onGetFileLenth(long request_code, double file_lenth) {
            }

            @Override
            public void onReportProgress(long request_code, double progress) {
                // Progress arrives as a double; 12.3 and then 12.9 both truncate to 12, so only
                // the first one posts.
                if (preProgress != (int) progress) {
                    preProgress = (int) progress;
                    final int shown = preProgress;
                    // The dialog is touched only through the main-thread handler; shown pins the
                    // value because preProgress may change again before the Runnable runs.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMsg("正在下载（" + shown + "%）...");
                        }
                    });
                }
            }

            @Override
            public void onDownLoadFileFinish(long request_code, final State state) {
                // Cleared before the post, so a new Update can begin as soon as this callback
                // returns.
                isUpdate = false;
                MyLog.d(TAG, "download finished: " + state);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (state == State.success && apkFile.exists()) {
                            AndroidUtils.installApk(context, apkFile.getPath());
                        } else {
                            AndroidUtils.showToast(context, R.string.app_upgrade_download_fail);
                        }
                    }
                });
            }

            @Override
            public void onStopDownloadFile(long request_code, State state) {
                isUpdate = false;
            }
        });
    }
}
