/*
 * Hosts the app's manager singletons inside an Android Service and drives their lifecycle.
 * onStartCommand starts every manager with the application context. LoginEvent posts on the
 * default EventBus then choose a login path: the per-account config and database are bound to the
 * current login id, and the managers are told what happened. Logout or destruction resets the
 * managers and drops account state. Bound clients reach the managers through SHServiceBinder and
 * the getters.
 */
package com.velrelin.yuwei.shservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velrelin.yuwei.DB.DBInterface;
import com.velrelin.yuwei.DB.sp.ConfigurationSp;
import com.velrelin.yuwei.DB.sp.LoginSp;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.LoginEvent;
import com.velrelin.yuwei.shservice.manager.SHDeviceManager;
import com.velrelin.yuwei.shservice.manager.SHGatewayManager;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.manager.SHNotificationManager;
import com.velrelin.yuwei.shservice.manager.SHOtherManager;
import com.velrelin.yuwei.shservice.manager.SHReconnectManager;
import com.velrelin.yuwei.shservice.manager.SHSceneModeManager;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.shservice.manager.SHUserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SHService extends Service {
    private static final String TAG=SHService.class.getSimpleName();
    /**
     * Local binder: getService hands in-process clients this service object, so they can call the
     * getters directly.
     */
    public class SHServiceBinder extends Binder
    {
        public SHService getService() {
            return SHService.this;
        }
    }
    private SHServiceBinder binder = new SHServiceBinder();
    /**
     * Set in onCreate and cleared in onDestroy; the static start and stop helpers use it to reach
     * a live instance.
     */
    private static SHService instance = null;

    /**
     * These references are taken once when the service is constructed; logout calls reset() on the
     * same objects instead of replacing them.
     */
    private SHSocketManager socketMgr = SHSocketManager.instance();
    private SHLoginManager loginMgr = SHLoginManager.instance();
    private SHReconnectManager reconnectMgr = SHReconnectManager.instance();
    private SHNotificationManager notificationMgr = SHNotificationManager.instance();
    private SHUserManager userMgr = SHUserManager.instance();
    private SHOtherManager otherMgr = SHOtherManager.instance();
    private SHDeviceManager deviceManager = SHDeviceManager.instance();
    private SHGatewayManager gatewayManager = SHGatewayManager.instance();
    private SHSceneModeManager sceneModeManager = SHSceneModeManager.instance();
    private LoginSp loginSp = LoginSp.instance();
    private DBInterface dbInterface = DBInterface.instance();
    /**
     * Per-account settings: null until one of the login paths runs and set back to null by
     * handleLoginout, so getConfigSp can return null.
     */
    private ConfigurationSp configSp;

    @Override
    public IBinder onBind(Intent arg0) {
        MyLog.d(TAG, "SHService onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        MyLog.d(TAG, "SHService onCreate");
        super.onCreate();
        instance = this;
        // Registration lets onEvent receive LoginEvent posts; it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    public static void startService(Context ctx) {
        // Asks any live instance to stop, then sends a start request that delivers onStartCommand
        // and reruns manager startup.
        if (instance != null) {
            instance.stopSelf();
        }
        Intent i = new Intent();
        i.setClass(ctx, SHService.class);
        ctx.startService(i);
    }

    public static void stopService() {
        if (instance != null) {
            instance.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "SHService onDestroy");
        // Cleared first so the static helpers stop referring to a service that is being torn down.
        instance = null;
        // Unsubscribing before the reset means login events posted during teardown no longer reach
        // this service.
        EventBus.getDefault().unregister(this);
        //reset manager
        handleLoginout();
        //close db
        dbInterface.close();
        SHNotificationManager.instance().cancelAllNotifications();
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(LoginEvent msg) {
        // Only these four LoginEvent values trigger work; any other value is ignored.
        switch (msg) {
            case LOGIN_OK:
                onNormalLoginOk();
                break;
            case LOCAL_LOGIN_SUCCESS:
                onLocalLoginOk();
                break;
            case LOCAL_LOGIN_MSG_SERVICE:
                onLocalNetOk();
                break;
            case LOGIN_OUT:
                handleLoginout();
                break;
            default:
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d(TAG, "SHService onStartCommand");
        Context ctx = getApplicationContext();
        loginSp.init(ctx);
        socketMgr.onStartIMManager(ctx);
        loginMgr.onStartIMManager(ctx);
        notificationMgr.onStartIMManager(ctx);
        reconnectMgr.onStartIMManager(ctx);
        userMgr.onStartIMManager(ctx);
        otherMgr.onStartIMManager(ctx);
        deviceManager.onStartIMManager(ctx);
        gatewayManager.onStartIMManager(ctx);
        // The scene mode manager is started and reset here but gets none of the login callbacks
        // below.
        sceneModeManager.onStartIMManager(ctx);
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // manager startup again.
        return START_STICKY;
    }

    private void onNormalLoginOk() {
        MyLog.d(TAG, "onLogin Successful");
        Context ctx = getApplicationContext();
        long loginId = loginMgr.getLoginId();
        // The config and database are bound to the login id before any manager is notified, so
        // getConfigSp and getDbInterface return this account's objects by then.
        configSp =  ConfigurationSp.instance(ctx, loginId);
        dbInterface.initDbHelp(ctx, loginId);
        // kept for the local login of the next start
        dbInterface.insertOrUpdateUser(loginMgr.getLoginInfo());
        // Unlike the local login path, this path also stores the user record, and the socket and
        // login managers get no callback on either path.
        reconnectMgr.onNormalLoginOk();
        notificationMgr.onLoginSuccess();
        userMgr.onNormalLoginOk();
        otherMgr.onNormalLoginOk();
        deviceManager.onNormalLoginOk();
        gatewayManager.onNormalLoginOk();
    }

    /**
     * Same account setup as a normal login, but it writes no user record to the database.
     */
    private void onLocalLoginOk() {
        Context ctx = getApplicationContext();
        long loginId = loginMgr.getLoginId();
        configSp =  ConfigurationSp.instance(ctx, loginId);
        dbInterface.initDbHelp(ctx, loginId);

        reconnectMgr.onLocalLoginOk();
        notificationMgr.onLoginSuccess();
        userMgr.onLocalLoginOk();
        otherMgr.onLocalLoginOk();
        deviceManager.onLocalLoginOk();
        gatewayManager.onLocalLoginOk();
    }

    /**
     * Rebinds the account storage like the other paths, but it does not notify the notification
     * manager.
     */
    private void onLocalNetOk() {
        Context ctx = getApplicationContext();
        long loginId = loginMgr.getLoginId();
        configSp =  ConfigurationSp.instance(ctx, loginId);
        dbInterface.initDbHelp(ctx, loginId);

        reconnectMgr.onLocalNetOk();
        userMgr.onLocalNetOk();
        otherMgr.onLocalNetOk();
        deviceManager.onLocalNetOk();
        gatewayManager.onLocalNetOk();
    }


    /**
     * Shared by LOGIN_OUT and onDestroy: resets every manager this service holds, including the
     * socket and login managers.
     */
    private void handleLoginout() {
        MyLog.d(TAG, "handleLoginout");
        socketMgr.reset();
        loginMgr.reset();
        notificationMgr.reset();
        reconnectMgr.reset();
        userMgr.reset();
        otherMgr.reset();
        deviceManager.reset();
        gatewayManager.reset();
        sceneModeManager.reset();

        configSp = null;
        // Removing sticky events keeps subscribers that register later from receiving the old
        // session's events.
        EventBus.getDefault().removeAllStickyEvents();
}
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MyLog.d(TAG, "onTaskRemoved");
        // Stopping here when the task is swiped away runs onDestroy, which resets the managers and
        // closes the database.
        stopSelf();
    }

    public SHLoginManager getLoginManager(){
        return loginMgr;
    }

    public SHReconnectManager getReconnectManager(){
        return reconnectMgr;
    }

    public SHNotificationManager getNotificationManager(){
        return notificationMgr;
    }

    public DBInterface getDbInterface() {
        return dbInterface;
    }

    /**
     * Returns null before any login path has run and after logout.
     */
    public ConfigurationSp getConfigSp() {
        return configSp;
    }

    public LoginSp getLoginSp() {
        return loginSp;
    }

    public SHUserManager getUserManager() {
        return userMgr;
    }

    public SHOtherManager getOtherManager() {
        return otherMgr;
    }

    public SHDeviceManager getDeviceManager(){return deviceManager;}
    public SHGatewayManager getGatewayManager(){return gatewayManager;}
    public SHSceneModeManager getSceneModeManager(){return sceneModeManager;}
}
