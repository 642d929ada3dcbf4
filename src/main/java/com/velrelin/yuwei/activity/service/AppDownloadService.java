/*
 * Downloads an update APK into a download folder on external storage, checks it against the
 * installed app and hands it to the installer, with progress shown in a notification. onStart
 * takes the URL from the intent and calls download(), which first looks for a valid file left by
 * an earlier run and installs it at once. Otherwise download() posts the progress notification and
 * starts AppUpgradeThread, which downloads through DownloadUtils with downloadListener. The
 * listener updates the notification and, once the file passes checkApkFile, messages mHandler to
 * install it. destDir and destFile are shared by download(), the thread, the listener and the
 * handler, and the destFile field is assigned only in the thread.
 */
package com.velrelin.yuwei.activity.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.DownloadUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

public class AppDownloadService extends Service {
    static final String TAG = "AppDownloadService";
    /**
     * Every notify and cancel in this service uses this one id, so each new notify replaces the
     * notification posted before it.
     */
    public static final int mNotificationId = 101;
    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
    private PendingIntent mPendingIntent = null;
    /**
     * Appended directly to a storage root path, so it must keep its leading separator.
     */
    private String mDownloadPath = "/download";
    private String mDownloadUrl = null;
    private File destDir = null;
    private File destFile = null;
    /**
     * The installed version code plus one, used only to build the expected file name in getApkUrl.
     */
    private int mVersionCode;

    private final static int DOWNLOAD_SUCCESS = 0;
    private final static int DOWNLOAD_FAIL = -1;

    /**
     * Nothing here resets this flag, so further starts of the same running instance are ignored
     * until the service is stopped and created again.
     */
    private boolean downloading = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        MyLog.i(TAG, "AppDownloadService onStart");

        if (!downloading) {
            downloading = true;
            mDownloadUrl = intent.getStringExtra("downloadUrl");
            // The expected file name assumes the offered build is exactly one version above the
            // installed one, e.g. installed code 7 gives 8.
            mVersionCode = AndroidUtils.getVersionCode(getApplication()) + 1;
            download();
        }
    }

    private String getApkUrl() {
        return URLEncoder.encode(mVersionCode + mDownloadUrl);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_SUCCESS:
                    AndroidUtils.showToast(getApplicationContext(), R.string
                            .app_upgrade_download_sucess);
                    // 启动安装程序
                    install(destFile);
                    break;
                case DOWNLOAD_FAIL:
                    AndroidUtils.showToast(getApplicationContext(), R.string
                            .app_upgrade_download_fail);
                    // On failure the progress notification is removed and the partial file is
                    // deleted, so no half-written file is left in the download folder.
                    mNotificationManager.cancel(mNotificationId);
                    // 如果下载失败，删除版本文件
                    if (destFile != null && destFile.exists()) {
                        destFile.delete();
                    }
                    break;
            }
        }
    };

    /**
     * setCancelable(false) means back or an outside touch cannot dismiss the dialog, so one of the
     * two buttons must choose between download() and stopSelf().
     */
    void showVersionDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getApplication())
                .setTitle(R.string.app_upgrade_version).setMessage(R.string
                        .app_upgrade_message).setCancelable(false).setPositiveButton(R.string
                        .app_upgrade_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        download();
                    }
                }).setNegativeButton(R.string.app_upgrade_later, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        stopSelf();
                    }
                }).create();
        // 以系统提示窗口显示
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    // 执行下载
    private void download() {
        // The primary external storage is used when it is ready, otherwise the first external SD
        // card path. In both branches a file with the expected name is installed directly, and the
        // service stops, only if it passes checkApkFile.
        if (AndroidUtils.isSDCardReady()) {
            destDir = new File(Environment.getExternalStorageDirectory().getPath() +
                    mDownloadPath);
            if (destDir.exists()) {
                // This is a local variable, so the destFile field stays unset here until
                // AppUpgradeThread assigns it.
                File destFile = new File(destDir.getPath() + File.separator + getApkUrl());
                if (destFile != null && destFile.exists() && destFile.isFile() &&
                        checkApkFile(destFile.getPath())) {
                    install(destFile);
                    stopSelf();
                    return;
                }
            }
        } else {
            // 获得外置卡的设备
            String[] paths = AndroidUtils.getExtSDCardPaths();
            if (paths != null && paths.length > 0) {
                String path = paths[0];
                destDir = new File(path + mDownloadPath);
                if (destDir.exists()) {
                    File destFile = new File(destDir.getPath() + File.separator + getApkUrl());
                    if (destFile != null && destFile.exists() && destFile.isFile() &&
                            checkApkFile(destFile.getPath())) {
                        install(destFile);
                        stopSelf();
                        return;
                    }
                }
            } else {
                stopSelf();
                return;
            }
        }
        // 创建下载通知
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotification = new Notification();
        mNotification.contentView = new RemoteViews(getApplication().getPackageName(), R
                .layout.app_upgrade_notification);

        Intent completingIntent = new Intent();
        completingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        completingIntent.setClass(getApplication().getApplicationContext(), AppDownloadService
                .class);

        mPendingIntent = PendingIntent.getActivity(this, R.string.app_name, completingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mNotification.icon = R.mipmap.ic_launcher;
        mNotification.tickerText = getApplicationContext().getString(R.string
                .app_upgrade_download_start);
        mNotification.contentIntent = mPendingIntent;

        // Progress starts at 0 of a fixed maximum of 100, so the listener's values are shown as
        // percentages.
        mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100, 0, false);
        mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, "0%");
        // Clears any notification left under this id before the fresh one is posted.
        mNotificationManager.cancel(mNotificationId);

        mNotificationManager.notify(mNotificationId, mNotification);

        // 启动线程开始执行下载任务
        new AppUpgradeThread().start();
    }

    class AppUpgradeThread extends Thread {
        @Override
        public void run() {
            // download() normally sets destDir before this thread starts; this fallback covers
            // only a null folder while primary storage is ready.
            if (destDir == null && AndroidUtils.isSDCardReady()) {
                destDir = new File(Environment.getExternalStorageDirectory().getPath() +
                        mDownloadPath);
            }
            // 如果目录不存在，则创建
            if (!destDir.exists() && !destDir.mkdirs()) {
                Message msg = mHandler.obtainMessage();
                msg.what = DOWNLOAD_FAIL;
                mHandler.sendMessage(msg);
            } else {
                // The field is set here so the handler and the listener work on the same file as
                // the download.
                destFile = new File(destDir.getPath() + File.separator +
                        getApkUrl());
                // 如果安装文件已经存在，则开始安装
                if (destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath()))
                {
                    install(destFile);
                } else {
                    try {
                        // Any exception from the download becomes DOWNLOAD_FAIL, and the handler
                        // then deletes the partial file.
                        DownloadUtils.download(mDownloadUrl, destFile, false, downloadListener);
                    } catch (Exception e) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = DOWNLOAD_FAIL;
                        mHandler.sendMessage(msg);
                        e.printStackTrace();
                    }
                }
            }
            // The service is asked to stop after either branch; messages already sent are still
            // handled by mHandler on the main thread.
            stopSelf();
        }
    }

    // 下载进度与完成的回调
    private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
        // Holds the last percentage shown, so the notification is rebuilt only when the value
        // changes; repeated calls with 42 post a single update.
        private int mProgress;

        @Override
        public void downloading(int progress) {
            if (mProgress != progress) {
                mProgress = progress;
                mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100,
                        progress, false);
                mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, progress
                        + "%");
                mNotificationManager.notify(mNotificationId, mNotification);
            }
        }

        @Override
        public void downloaded() {
            mNotification.contentView.setViewVisibility(R.id.app_upgrade_progressblock, View
                    .GONE);
            mNotification.defaults = Notification.DEFAULT_SOUND;
            mNotification.contentIntent = mPendingIntent;
            mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext,
                    getApplicationContext().getText(R.string.app_upgrade_download_finish));
            mNotificationManager.notify(mNotificationId, mNotification);

            // Only a file that parses as this app's package with the same signatures sends
            // DOWNLOAD_SUCCESS; otherwise the finished notification is simply cancelled below.
            if (destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())) {
                Message msg = mHandler.obtainMessage();
                msg.what = DOWNLOAD_SUCCESS;
                mHandler.sendMessage(msg);
            }

            mNotificationManager.cancel(mNotificationId);
        }

        @Override
        public boolean isCancel() {
            return false;
        }
    };

    /**
     * Returns true only for an APK archive that PackageManager can parse and that
     * matchesInstalledApp accepts; an unparsable file or any exception gives false.
     */
    private boolean checkApkFile(String apkFilePath) {
        boolean result = false;
        try {
            PackageManager pManager = getPackageManager();
            PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath, PackageManager
                    .GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            if (pInfo == null) {
                result = false;
            } else {
                result = matchesInstalledApp(pManager, pInfo);
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compares the package name first, then the signatures as sets, so order and duplicates do not
     * matter. Installed {A} matches archive {A} but not {A, B}, and a missing or empty array on
     * either side fails.
     */
    private boolean matchesInstalledApp(PackageManager pManager, PackageInfo archiveInfo)
            throws PackageManager.NameNotFoundException {
        if (!getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        PackageInfo installed = pManager.getPackageInfo(getPackageName(), PackageManager
                .GET_SIGNATURES);
        if (installed.signatures == null || installed.signatures.length == 0
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(installed.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
    }

    // 安装下载后的应用
    private void install(File apkFile) {
        // through the app's FileProvider: a file:// Uri may not leave the app (target SDK 24+)
        AndroidUtils.installApk(this, apkFile.getPath());
    }
}
