package com.velrelin.yuwei.shservice.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.velrelin.yuwei.log.MyLog;

/**
 * Owns the app's status-bar notifications; they belong to the signed-in account and go when it
 * signs out or the service stops.
 */
public class SHNotificationManager extends SHManager {
    private static final String TAG = SHNotificationManager.class.getSimpleName();
    private static SHNotificationManager inst = new SHNotificationManager();

    public static SHNotificationManager instance() {
        return inst;
    }

    @Override
    public void doOnStart() {
    }

    public void onLoginSuccess() {
        MyLog.d(TAG, "notification#onLoginSuccess");
    }

    @Override
    public void reset() {
        cancelAllNotifications();
    }

    public void cancelAllNotifications() {
        if (ctx == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
