/*
 * Checks a server for a newer app build and, if one exists, posts a notification whose tap starts
 * AppDownloadService with the download URL. Each start runs the check on UpgradeAppThread, but
 * only while Wi-Fi is connected. The thread fetches JSON from GlobalConsts.Server.APK_URL,
 * compares its versionCode with the installed one and calls showUpgradeNotification when the
 * server's is higher.
 */
package com.velrelin.yuwei.activity.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.wifi.WifiHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 自动检查app升级
 */
public class AppUpgradeService extends Service {

    /**
     * Lets callers start or stop the service with nothing but a context.
     */
    public static void startService(Context context) {
        Intent service = new Intent(context, AppUpgradeService.class);
        context.startService(service);
    }

    public static void stopService(Context context) {
        Intent service = new Intent(context, AppUpgradeService.class);
        context.stopService(service);
    }

    static final String TAG = "AppUpgradeService";
    static final String ACTION = "com.wltx.mycloudclient.AppBaseUpgradeService";
    static final int notificationId = 1001;

    static final int TIME = 1000 * 20;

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
        MyLog.i(TAG, "AppUpgradeService onStart");

        // Without Wi-Fi this start does nothing, and no check is queued for later.
        if (WifiHelper.getInstance(getApplicationContext()).isWifiConnected(getApplicationContext
                ())) {
            new UpgradeAppThread().start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG, "AppUpgradeService onDestroy");
    }

    @SuppressWarnings("deprecation")
    private void showUpgradeNotification(final String apkUrl) {
        Context cxt = getApplicationContext();
        String ntitle = cxt.getResources().getText(R.string.app_name).toString();
        String tickerText = ntitle + cxt.getResources().getText(R.string.app_upgrade_message)
                .toString();
        String contentTitle = ntitle + cxt.getResources().getText(R.string.app_upgrade_version)
                .toString();
        String contentText = cxt.getResources().getText(R.string.app_upgrade_click).toString
                () + ntitle;
        Notification notification = new Notification();

        notification.icon = R.mipmap.ic_launcher;
        notification.tickerText = tickerText;
        // An explicit intent to AppDownloadService whose downloadUrl extra is the key that
        // AppDownloadService.onStart reads.
        Intent updateinte = new Intent(cxt, AppDownloadService.class);
        updateinte.putExtra("downloadUrl", apkUrl);
        // With request code 0 and the update flag, a matching PendingIntent that already exists is
        // reused with its extras replaced by the new ones.
        PendingIntent pending = PendingIntent.getService(cxt, 0, updateinte, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pending;
        notification.defaults = Notification.DEFAULT_SOUND;
        // Auto-cancel removes the notification once it is tapped, and the fixed id makes a later
        // upgrade notice replace this one instead of stacking.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager gNM = (NotificationManager)
                cxt.getSystemService(NOTIFICATION_SERVICE);
        gNM.notify(notificationId, notification);
    }

    class UpgradeAppThread extends Thread {
        @Override
        public void run() {
            BufferedReader in = null;
            HttpClient client = null;
            StringBuilder sb = new StringBuilder();
            try {
                client = new DefaultHttpClient();
                HttpGet m_url = new HttpGet(GlobalConsts.Server.APK_URL);
                HttpResponse response = client.execute(m_url);

                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = "";
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                // 取出版本号并与当前版本比较判断是否升级
                JSONObject json = new JSONObject(sb.toString());
                int version = json.getInt("versionCode");
                String apkUrl = json.getString("url");

                int currentVersion = AndroidUtils.getVersionCode(getApplicationContext());
                // 升级提供到通知栏
                if (version > currentVersion) {
                    showUpgradeNotification(apkUrl);
                }
            } catch (Exception e) {
                // Network, HTTP and JSON errors all end the check here with only a stack trace.
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }
}
