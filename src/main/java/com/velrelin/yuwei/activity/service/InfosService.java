/*
 * Polls a device over HTTP for three values (TF card state, WDS bridging state and card work mode)
 * and stores them in the global config from MyMainActivity. The service is its own Runnable:
 * onCreate posts it to the handler, run fires the three checks and posts itself again, and
 * onDestroy ends the loop by clearing running and removing queued callbacks. Each check sets a
 * busy flag before its request and clears it in onFinish, so at most one request of each kind is
 * outstanding, and a slow reply makes later ticks skip that check.
 */
package com.velrelin.yuwei.activity.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.event.FirmWareEvent;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 定时查询TF卡状态、桥接(WDS)状态与存储模式
 */
public class InfosService extends Service implements Runnable {
    /**
     * Every 10 s, polls TF card status, WDS bridging status and the storage mode and writes the
     * results into the global config.
     */
    private static final String TAG = InfosService.class.getSimpleName();

    /**
     * Created while the service is constructed, so run is posted to that thread's looper.
     */
    private Handler handler = new Handler();

    private final int time = 1000 * 10;
    private boolean running = false;

    /**
     * Each flag means a request of that kind is in flight, not the state of the device.
     */
    private boolean wdsStatus = false;
    private boolean tfcardStatus = false;
    private boolean workmodeStatus = false;

    public static void startService(Context context) {
        Intent service = new Intent(context, InfosService.class);
        context.startService(service);
    }

    public static void stopService(Context context) {
        Intent service = new Intent(context, InfosService.class);
        context.stopService(service);
    }

    // 系统自动执行，不用理会
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 系统自动执行，不用理会
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The first poll runs 100 ms after creation; after that run posts itself again every time
        // ms (10 s).
        handler.postDelayed(this, 100);
    }

    // 系统自动执行，不用理会
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both steps are needed: removeCallbacks drops a queued run, and running=false keeps a run
        // that still executes from posting again.
        running = false;
        handler.removeCallbacks(this);
        MyLog.d(TAG, "onDestroy()");
    }

    @Override
    public void run() {
        if (running) {
            checkCardStatus();
            checkWdsStatus();
            checkCardWork();
            // Posted again once the requests are issued, not when they finish, so ticks stay 10 s
            // apart however long replies take.
            handler.postDelayed(this, time);
        }
    }

    private void checkWdsStatus() {
        if (!wdsStatus) {
            wdsStatus = true;
            try {
                HttpConnection.getWDS(getApplicationContext(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                        MyLog.d(TAG, "getWDS onStart");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseString = new String(responseBody);
                        Log.d(TAG, "getWDS onSuccess response : " + responseString);
                        try {
                            JSONObject res = new JSONObject(responseString);
                            int status = res.getInt("status");
                            // Status 1 means bridged, so the SSID (null if absent) is stored and
                            // netStatus is true only for NetStatus 1; {status:1, SSID:x,
                            // NetStatus:0} gives SSID x and netStatus false. Any other status
                            // clears both.
                            if (status == 1) {
                                MyMainActivity.getGlobalConfig().bridgingSSID = res.optString("SSID", null);

                                int NetStatus = res.optInt("NetStatus", 0);
                                MyMainActivity.getGlobalConfig().netStatus = (NetStatus == 1) ? true : false;
                            } else {
                                MyMainActivity.getGlobalConfig().bridgingSSID = null;
                                MyMainActivity.getGlobalConfig().netStatus = false;
                            }
                        } catch (Exception e) {
                            // A malformed body or a missing status leaves the previous values in
                            // place.
                            MyLog.e(TAG, "getWDS :" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        MyLog.d(TAG, "getWDS onFailure, statusCode:" + statusCode + " " + error.getMessage());
                        try {
                            // A failed request clears both values, the same as a status other than
                            // 1.
                            MyMainActivity.getGlobalConfig().bridgingSSID = null;
                            MyMainActivity.getGlobalConfig().netStatus = false;
                        } catch (Exception e) {
                            MyLog.e(TAG, "getWDS onFailure :" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        MyLog.d(TAG, "getWDS onFinish");
                        // Runs after success or failure, so the next tick may query again.
                        wdsStatus = false;
                    }
                });
            } catch (Exception e) {
                MyLog.e(TAG, "getWDS connect exception : " + e.getMessage());
            }
        }
    }


    private void checkCardStatus() {
        MyLog.d(TAG, "isTfcard = " + MyMainActivity.getGlobalConfig().isTfcard + " tfcardStatus = " + tfcardStatus);
        if (!tfcardStatus) {
            tfcardStatus = true;
            try {
                HttpConnection.getCardStatus(getApplicationContext(), new AsyncHttpResponseHandler() {
                    // Starts false for each request, so the event reports false unless this
                    // response carries status 0.
                    boolean loadedTfcard = false;

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseString = new String(responseBody);
                        MyLog.d(TAG, "getCardStatus onSuccess response " + responseString);
                        try {
                            JSONObject res = new JSONObject(responseString);
                            int status = res.getInt("status");
                            // Status 0 is the only value meaning a card is present and loaded, and
                            // all three global flags get the same result; status 2 sets them all
                            // false.
                            loadedTfcard = (status == 0);
                            MyMainActivity.getGlobalConfig().existTfcard = (status == 0);
                            MyMainActivity.getGlobalConfig().loadedTfcard = (status == 0);
                            MyMainActivity.getGlobalConfig().isTfcard = (status == 0);
                        } catch (Exception e) {
                            MyLog.e(TAG, "getCardStatus Exception : " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On failure the global card flags keep their previous values, while
                        // onFinish still posts false.
                        MyLog.d(TAG, "getCardStatus onFailure, statusCode:" + statusCode + " " + error.getMessage());
                    }

                    @Override
                    public void onFinish() {
                        tfcardStatus = false;

                        // Posted after every card request, successful or not, so subscribers hear
                        // about each poll.
                        FirmWareEvent event = new FirmWareEvent(FirmWareEvent.Event.IS_LOADED_TF_CARD);
                        event.setLoadedTfcark(loadedTfcard);
                        EventBus.getDefault().post(event);
                    }
                });
            } catch (Exception e) {
                MyLog.e(TAG, "getCardStatus connect Exception : " + e.getMessage());
            }
        }
    }

    private void checkCardWork() {
        if (!workmodeStatus) {
            workmodeStatus = true;
            try {
                HttpConnection.getCardWorkMode(getApplicationContext(), new AsyncHttpResponseHandler() {
                    // Defaults to -1, which is what onFinish stores when the request fails or the
                    // body has no mode.
                    int workMode = -1;

                    @Override
                    public void onStart() {
                        // called before request is started
                        MyLog.d(TAG, "getCardWorkMode onStart");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String responseString = new String(responseBody);
                            MyLog.d(TAG, "getCardWorkMode onSuccess response " + responseString);

                            // Any successful HTTP reply marks the wireless link as connected, even
                            // if the body then fails to parse.
                            MyMainActivity.getGlobalConfig().connectedWireless = true;

                            JSONObject res = new JSONObject(responseString);
                            workMode = res.optInt("mode", -1);


                        } catch (Exception e) {
                            MyLog.e(TAG, "getCardWorkMode onSuccess error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        MyLog.d(TAG, "getCardWorkMode onFailure, statusCode:" + statusCode + " " + error.getMessage());
                        try {
                            MyMainActivity.getGlobalConfig().workMode = -1;
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFinish() {
                        workmodeStatus = false;
                        // The mode is written here rather than in onSuccess, so success and
                        // failure both end with workMode taken from this one field.
                        MyMainActivity.getGlobalConfig().workMode = workMode;
                    }
                });
            } catch (Exception e) {
                MyLog.d(TAG, "getCardWorkMode connect exception : " + e.getMessage());
            }
        }
    }
}
