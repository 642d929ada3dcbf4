package com.velrelin.yuwei.httpd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velrelin.yuwei.log.MyLog;

/**
 * Keeps NanoStreamer running while the app is up: MyMainActivity starts this service, and the
 * streamer stops when the service is destroyed.
 */
public class StreamService extends Service {

    private static final String TAG = "StreamService";

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.d(TAG, "onCreate");
        NanoStreamer.INSTANCE().start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a restart after stopStream() elsewhere brings the streamer back
        NanoStreamer.INSTANCE().start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        NanoStreamer.INSTANCE().stopStream();
        super.onDestroy();
    }
}
