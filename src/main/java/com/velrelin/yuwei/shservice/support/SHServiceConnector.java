/*
 * Lets a subclass bind to SHService through an Android ServiceConnection and learn when the
 * service can be used. connect starts the binding, and the framework's callbacks store or clear
 * the service taken from its binder before calling the subclass hooks. disconnect unbinds and
 * clears the reference itself.
 */
package com.velrelin.yuwei.shservice.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.service.SHService;

/**
 * Binds a screen to SHService. onSHServiceConnected runs once the binding is made; getIMService
 * is null before that and after disconnect.
 */
public abstract class SHServiceConnector {
    private static final String TAG = SHServiceConnector.class.getSimpleName();

    private SHService imService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyLog.d(TAG, "onServiceConnected " + name);
            // The binder must be SHService's own SHServiceBinder; the field is set before the hook
            // so the hook can already call getIMService.
            imService = ((SHService.SHServiceBinder) service).getService();
            onSHServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyLog.d(TAG, "onServiceDisconnected " + name);
            imService = null;
            // Qualified because a bare call would reach the anonymous class's own
            // onServiceDisconnected and recurse.
            SHServiceConnector.this.onServiceDisconnected();
        }
    };

    public abstract void onSHServiceConnected();

    public abstract void onServiceDisconnected();

    public SHService getIMService() {
        return imService;
    }

    public boolean connect(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, SHService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; true only means the request
        // was accepted, and the connection arrives later through the callback.
        boolean bound = ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        MyLog.d(TAG, "connect bound = " + bound);
        return bound;
    }

    public void disconnect(Context ctx) {
        try {
            ctx.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            MyLog.e(TAG, "disconnect: not bound, " + e.getMessage());
        }
        // Cleared here because an explicit unbind does not deliver onServiceDisconnected to the
        // connection.
        imService = null;
    }
}
