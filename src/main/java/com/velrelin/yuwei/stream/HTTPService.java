/*
 * Android service that owns one HTTPServer: creating the service builds and starts it, and
 * destroying the service stops it.
 */
package com.velrelin.yuwei.stream;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class HTTPService extends Service {

    private HTTPServer server = null;

    /**
     * Set only by the static start and stop helpers, not by the lifecycle callbacks, so it records
     * what was last requested rather than whether the server bound a port.
     */
    private static boolean status = false;

    public static boolean isStatus() {
        return status;
    }

    public static void startService(Context context) {
        status = true;

        Intent intent = new Intent(context, HTTPService.class);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        status = false;

        Intent intent = new Intent(context, HTTPService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        server = new HTTPServer();
        server.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        server.stopServer();
    }
}
