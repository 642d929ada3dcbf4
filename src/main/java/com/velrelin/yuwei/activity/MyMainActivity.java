/*
 * Runs the app's main tab screen and links it to a device that answers HTTP requests over Wi-Fi.
 * onCreate sets things up in order: event bus, service connector, a fresh shared GlobalConfig, a
 * path database, the streaming and HTTP services, an optional share upload, the tab fragments, a
 * clock push to the device and a Wi-Fi state receiver. Wi-Fi changes and resumes drive checkWifi,
 * checkProductInfo and resetHTTPService, which fill or reset the static GlobalConfig that other
 * code reads through getGlobalConfig. One main-thread Handler serves the timed clock retries, the
 * progress dialog and the wake-lock release. A FileInteraction holds the copy/move selection,
 * which fragments query through the public helpers.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.service.InfosService;
import com.velrelin.yuwei.activity.service.ShareService;
import com.velrelin.yuwei.dao.PathInfoDao;
import com.velrelin.yuwei.event.FirmWareEvent;
import com.velrelin.yuwei.fragment.MyFragment;
import com.velrelin.yuwei.fragment.RemoteFragment;
import com.velrelin.yuwei.fragment.SettingFragment;
import com.velrelin.yuwei.fragment.StorageHomeFragment;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.httpd.NanoStreamer;
import com.velrelin.yuwei.httpd.StreamService;
import com.velrelin.yuwei.listener.OnFinishListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.shservice.support.SHServiceConnector;
import com.velrelin.yuwei.stream.HTTPService;
import com.velrelin.yuwei.ui.CustomProgressDialog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.StatusBarUtils;
import com.velrelin.yuwei.value.FileInteraction;
import com.velrelin.yuwei.wifi.WifiHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class MyMainActivity extends SupportActivity {

    private static final String TAG = MyMainActivity.class.getSimpleName();


    private SupportFragment mSettingFragment;
    private SupportFragment mStorageHomeFragment;
    /**
     * The fragment now shown; switchFragment passes it to showHideFragment as the one to hide, and
     * it is null until the first switch.
     */
    private SupportFragment mCurrentFragment;

    /**
     * Keys accepted by switchFragment; the values only need to be distinct.
     */
    private static final int SETTING_FRAGMENT = 0X1;
    private static final int STORAGE_FRAGMENT = 0X2;
    private static final int MY_FRAGMENT = 0X3;
    private static final int REMOTE_FRAGMENT = 0X4;

    /**
     * Static handle set to the most recently created instance in onCreate; many methods pass it as
     * the Context instead of this.
     */
    public static MyMainActivity FILE_LIST;
    /**
     * Shared state that onCreate replaces with a fresh reset instance, and that onStart, onResume
     * and getGlobalConfig recreate whenever it is null.
     */
    private static GlobalConfig GLOBAL_CONFIG;

    /**
     * Holds the copy/move selection; built in the constructor, and the copy and move helpers
     * rebuild it if it is null.
     */
    private FileInteraction interaction;

    /**
     * Makes threads on demand and reuses idle ones; onDestroy shuts it down, after which the
     * executor rejects new tasks.
     */
    private ExecutorService cachedThreadPool;

    protected PathInfoDao pathInfoDao;

    private WifiReceiver wifiReceiver;
    private boolean batStatus;
    /**
     * Time of the previous Back press, used to detect a double press; being static, it outlives
     * this instance.
     */
    private static Date lastTime = null;
    private static final int NOTIFICATION_ID_BASE = 0x6e;
    private CustomProgressDialog progressDialog;

    private SHService imService;

    /**
     * True while a product-info request is in flight, so that calls without a listener are skipped
     * instead of stacking up requests.
     */
    private boolean isCheckProductInfoing = false;

    /**
     * Formats two-digit month, day, hour and minute followed by a four-digit year, 12 characters
     * in all, as sent to the device's clock.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
            "MMddHHmmyyyy");
    /**
     * Counts clock-push attempts since the last setDatetime; the retry in sendWifiTime stops once
     * it reaches 5.
     */
    private int setTimeIndex;

    private PowerManager.WakeLock wakeLock;

    private TextView tvTabSetting = null;
    private TextView tvTabStorage = null;
    private TextView tvTabMy = null;
    private TextView tvTabRemote = null;
    private TextView tvTitleName = null;

    /**
     * Message code the handler turns into another sendWifiTime attempt.
     */
    private static final int SEND_WIFI_TIME = 0x3fe;

    static {
        // Pins the formatter to UTC, so the string sent does not depend on the phone's own time
        // zone.
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns the shared config, creating it on first use under a lock on GlobalConfig.class; the
     * second null check stops two threads that both saw null from creating two instances.
     */
    public static GlobalConfig getGlobalConfig() {
        if (GLOBAL_CONFIG == null) {
            synchronized (GlobalConfig.class) {
                if (GLOBAL_CONFIG == null) {
                    GLOBAL_CONFIG = new GlobalConfig();
                }
            }
        }
        return GLOBAL_CONFIG;
    }

    /**
     * The interaction and the pool exist before onCreate runs, so execute and submit work as soon
     * as the instance exists.
     */
    public MyMainActivity() {
        interaction = new FileInteraction();

        cachedThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * Any exception thrown by the task reaches the worker thread's uncaught-exception handler.
     */
    public void execute(Runnable runnable) {
        cachedThreadPool.execute(runnable);
    }

    /**
     * submit wraps the task in a Future that is discarded here, so an exception thrown by the task
     * is held in that Future and never surfaces.
     */
    public void submit(Runnable runnable) {
        cachedThreadPool.submit(runnable);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the status-bar colour before the layout is inflated.
        initWindowStatusBarColor();
        setContentView(R.layout.activity_my_main);


        // Registered before anything can post a FirmWareEvent; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);

        MyLog.d(TAG, "-onCreate-");
        // Must be set before startService, registerReceiver and the Wi-Fi checks, all of which use
        // FILE_LIST as their Context.
        FILE_LIST = this;
        // The bind completes asynchronously; imService stays null until onSHServiceConnected
        // fires.
        shServiceConnector.connect(this);
        // Each creation starts from a reset config, discarding any state left by an earlier
        // instance.
        GLOBAL_CONFIG = new GlobalConfig();
        GLOBAL_CONFIG.reset();

        pathInfoDao = new PathInfoDao(this);

        startService(new Intent(MyMainActivity.this, StreamService.class));
        // a phone file shared to this app from the share sheet is uploaded to the box's Share folder;
        // a content:// Uri (as galleries send) goes on as the local file the media provider names
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            // If the extra is absent, stream stays null and the share service receives the string
            // "null"; a non-content Uri is passed through unchanged.
            Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            Cursor cursor = stream != null && "content".equals(stream.getScheme()) ? getContentResolver().query(stream,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null) : null;
            if (cursor != null) {
                // When the provider returns no row or a null path, the original content Uri is
                // kept.
                if (cursor.moveToFirst() && cursor.getString(0) != null) stream = Uri.fromFile(new File(cursor.getString(0)));
                cursor.close();
            }
            startService(new Intent(this, ShareService.class).putExtra("fileUrl", String.valueOf(stream)));
        }

        // The tab views must be looked up before switchFragment, which writes to them.
        initTitle();

        startService();
        // Starts a fresh series of up to five clock-push attempts.
        setDatetime();
        registerReceiver();
    }

    private void initWindowStatusBarColor() {
        StatusBarUtils.setWindowStatusBarColor(this, getResources().getColor(R.color.title_bg), true);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Recreates the config if the static field was cleared while the activity was stopped.
        if (GLOBAL_CONFIG == null) {
            GLOBAL_CONFIG = new GlobalConfig();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume ip:port" + NanoStreamer.INSTANCE().getIp() + " "
                + NanoStreamer.INSTANCE().getPort());
        if (GLOBAL_CONFIG == null) {
            GLOBAL_CONFIG = new GlobalConfig();
        }
        // The current SSID and BSSID are stored only when the phone is not running its own
        // hotspot.
        if (!WifiHelper.getInstance(this).wifiApIsEnabled()) {
            SharedPreferencesHelper.storeCurrentSsidAndBssid(FILE_LIST);
        }
        // Restarts the HTTP service if a restart was flagged or if it is not running.
        checkHTTPService();
        MyLog.d(TAG, "onResume---->1");
        // InfosService runs only while the screen is in the foreground, from onResume until the
        // stop in onPause.
        InfosService.startService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InfosService.stopService(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the HTTP service and drops the service binding before the database and the
        // receiver are released.
        stopService();
        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);

        if (pathInfoDao != null) {
            pathInfoDao.closeDb();
            pathInfoDao = null;
        }
        // Guarded because the receiver exists only once registerReceiver has run in onCreate.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        if (cachedThreadPool != null) {
            // Tasks already running may finish, but no new ones are accepted.
            cachedThreadPool.shutdown();
        }
        // The release happens 5 s later through the handler, not at once.
        onScreenRelease();
        super.onDestroy();
    }


    @Subscribe
    public void onEventMainThread(FirmWareEvent event){
        MyLog.d(TAG, "event = " + event.getEvent());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Exit needs two Back presses less than 1000 ms apart. Presses at t=0 and t=600 ms give a
        // difference of 600, so the login is reset, SHService stops and the activity finishes. A
        // first press with no previous one uses 1000 and only shows the exit toast.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Date curDate = new Date(System.currentTimeMillis());
            float time_difference = 1000;
            if (lastTime != null) {
                time_difference = curDate.getTime() - lastTime.getTime();
            }
            if (time_difference < 1000) {
                SHLoginManager.instance().reset();
                SHService.stopService();
                finish();
            } else {
                Toast.makeText(this, getString(R.string.home_exit), Toast.LENGTH_SHORT).show();
            }
            // Updated on every press, so a slow third press is measured against the second one.
            lastTime = curDate;
            return true;
        }
        // Only Back is consumed here; other keys reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finds the tab views and routes all four tab clicks to onClickListener. It loads the Setting
     * and Storage fragments as siblings, shows Setting, and hides the My and Remote tabs.
     */
    private void initTitle() {
        tvTabSetting = (TextView) findViewById(R.id.tv_tab_setting);
        tvTabStorage = (TextView) findViewById(R.id.tv_tab_storage);
        tvTabMy = (TextView) findViewById(R.id.tv_tab_my);
        tvTabRemote = (TextView) findViewById(R.id.tv_tab_remote);
        tvTitleName = (TextView) findViewById(R.id.tv_title_name);

        tvTabSetting.setOnClickListener(onClickListener);
        tvTabStorage.setOnClickListener(onClickListener);
        tvTabMy.setOnClickListener(onClickListener);
        tvTabRemote.setOnClickListener(onClickListener);

        if (mSettingFragment == null){
            mSettingFragment = new SettingFragment();
        }

        if (mStorageHomeFragment == null){
            mStorageHomeFragment = new StorageHomeFragment();
        }

        // Both fragments go into the same container; position 0, the Setting fragment, is shown
        // and the other is added hidden.
        loadMultipleRootFragment(R.id.rl_main_content, 0, mSettingFragment, mStorageHomeFragment);
        // mCurrentFragment is still null here, so nothing needs hiding.
        switchFragment(SETTING_FRAGMENT);
        tvTabMy.setVisibility(View.GONE);
        tvTabRemote.setVisibility(View.GONE);
    }


    /**
     * Sets the title to the chosen tab's text, gives that tab full opacity and dims the others to
     * 0.5. Setting and Storage swap by showing and hiding the preloaded instances. My and Remote
     * reuse an existing instance or make a new one and load it as the container's root. An unknown
     * key changes nothing and only logs.
     */
    public void switchFragment(int key) {
        if (key == SETTING_FRAGMENT) {
            tvTitleName.setText(tvTabSetting.getText().toString());
            tvTabSetting.setAlpha(1.0f);
            tvTabStorage.setAlpha(0.5f);
            tvTabMy.setAlpha(0.5f);
            tvTabRemote.setAlpha(0.5f);
            showHideFragment(mSettingFragment, mCurrentFragment);
            mCurrentFragment = mSettingFragment;
        } else if (key == STORAGE_FRAGMENT) {
            tvTitleName.setText(tvTabStorage.getText().toString());
            tvTabSetting.setAlpha(0.5f);
            tvTabStorage.setAlpha(1.0f);
            tvTabMy.setAlpha(0.5f);
            tvTabRemote.setAlpha(0.5f);
            showHideFragment(mStorageHomeFragment, mCurrentFragment);
            mCurrentFragment = mStorageHomeFragment;
        } else if (key == MY_FRAGMENT) {
            tvTitleName.setText(tvTabMy.getText().toString());
            tvTabSetting.setAlpha(0.5f);
            tvTabStorage.setAlpha(0.5f);
            tvTabMy.setAlpha(1.0f);
            tvTabRemote.setAlpha(0.5f);

            // findFragment returns an instance already added, so repeated taps do not create
            // duplicates.
            mCurrentFragment = findFragment(MyFragment.class);
            if (mCurrentFragment == null) {
                mCurrentFragment = new MyFragment();
            }
            loadRootFragment(R.id.rl_main_content, mCurrentFragment);
        } else if (key == REMOTE_FRAGMENT) {
            tvTitleName.setText(tvTabRemote.getText().toString());
            tvTabSetting.setAlpha(0.5f);
            tvTabStorage.setAlpha(0.5f);
            tvTabMy.setAlpha(0.5f);
            tvTabRemote.setAlpha(1.0f);
            mCurrentFragment = findFragment(RemoteFragment.class);
            if (mCurrentFragment == null) {
                mCurrentFragment = new RemoteFragment();
            }
            loadRootFragment(R.id.rl_main_content, mCurrentFragment);
        }

        MyLog.d(TAG, "mCurrentFragment => " + mCurrentFragment);
    }

    /**
     * Overloads the framework's startService(Intent) with a no-argument version that starts the
     * HTTP service using FILE_LIST as the Context.
     */
    private void startService() {
        HTTPService.startService(MyMainActivity.FILE_LIST);
    }

    private void stopService() {
        HTTPService.stopService(MyMainActivity.FILE_LIST);
    }

    /**
     * Keeps the service interface once the connection completes; on disconnect it only logs.
     */
    private SHServiceConnector shServiceConnector = new SHServiceConnector() {

        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onSHServiceConnected() {
            imService = shServiceConnector.getIMService();
            MyLog.d(TAG, "onSHServiceConnected imService : "
                    + String.valueOf(imService));
        }

    };

    /**
     * Creates the wake lock once and acquires it on every call; it keeps the screen on at full
     * brightness until onScreenRelease runs.
     */
    public void onScreenAcquire() {
        if (wakeLock == null) {
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "mobilecloud.com");
        }
        wakeLock.acquire();
    }

    /**
     * After a 5000 ms delay on the main thread it releases the lock, if there is one, and clears
     * the field so the next acquire builds a new lock.
     */
    public void onScreenRelease() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MyMainActivity.this.wakeLock != null)
                    MyMainActivity.this.wakeLock.release();
                MyMainActivity.this.wakeLock = null;
            }
        }, 5000);

    }

    /**
     * The message is resolved from a string resource, and the caller decides whether Back can
     * cancel the dialog.
     */
    public void showProgressDialog(int resid, boolean cancelable) {
        showProgressDialog(getString(resid), cancelable);
    }

    /**
     * These overloads default to a dialog that cannot be cancelled.
     */
    public void showProgressDialog(String msg) {
        showProgressDialog(msg, false);
    }

    public void showProgressDialog(int msgid) {
        showProgressDialog(getString(msgid), false);
    }

    /**
     * Posts to the main-thread handler, so it can be called from pool threads. One dialog is
     * reused across calls, and any exception from building or showing it is caught and printed.
     */
    public void showProgressDialog(final String msg, final boolean cancelable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new CustomProgressDialog(MyMainActivity.this);
                    }
                    progressDialog.setMessage(msg);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Also posted to the main thread; clearing the field makes the next showProgressDialog build a
     * new dialog.
     */
    public void hideProgressDialog() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-evaluates the link and, if Wi-Fi is connected, resets the stored IP and restarts the HTTP
     * service.
     */
    private void onWifiChange() {
        checkWifi();
        if (AndroidUtils.checkWifiConnect(MyMainActivity.FILE_LIST)) {
            GlobalConsts.resetIP();
            resetHTTPService();
        }
    }

    /**
     * The resetHttpServer flag is cleared only after the restart, so each flag set triggers one
     * restart.
     */
    private void checkHTTPService() {
        if (GLOBAL_CONFIG.resetHttpServer || !HTTPService.isStatus()) {
            resetHTTPService();
            GLOBAL_CONFIG.resetHttpServer = false;
        }
    }

    /**
     * Stops before starting, so the service restarts even if it is already running.
     */
    private void resetHTTPService() {
        MyLog.d(TAG, "-resetHTTPService-");
        HTTPService.stopService(MyMainActivity.FILE_LIST);
        HTTPService.startService(MyMainActivity.FILE_LIST);
    }

    /**
     * The link counts as down only when client Wi-Fi is off, the phone's hotspot is off and
     * bridgingHotspot is false; then the config is reset and WIFI_DISCONNECT is posted. Otherwise
     * the device clock is pushed, product info is refreshed and WIFI_CONNECTED is posted.
     */
    private void checkWifi() {
        MyLog.d(TAG, "checkWifi = "
                + WifiHelper.getInstance(MyMainActivity.FILE_LIST)
                .wifiApIsEnabled() + "/"
                + GLOBAL_CONFIG.bridgingHotspot + "/"
                + WifiHelper.getInstance(MyMainActivity.FILE_LIST)
                .isWifiConnected(MyMainActivity.FILE_LIST));
        if (!WifiHelper.getInstance(MyMainActivity.FILE_LIST).isWifiConnected(MyMainActivity.FILE_LIST)
                && !WifiHelper.getInstance(MyMainActivity.FILE_LIST).wifiApIsEnabled()
                && !GLOBAL_CONFIG.bridgingHotspot) {

            MyLog.d(TAG, "network disconnect");
            GLOBAL_CONFIG.reset();
            if (EventBus.getDefault().hasSubscriberForEvent(FirmWareEvent.class)) {
                EventBus.getDefault().post(new FirmWareEvent(FirmWareEvent.Event.WIFI_DISCONNECT));
            }
        } else {
            setDatetime();
            // A null listener means this refresh is skipped if one is already in flight.
            checkProductInfo(null);
            if (EventBus.getDefault().hasSubscriberForEvent(FirmWareEvent.class)) {
                EventBus.getDefault().post(new FirmWareEvent(FirmWareEvent.Event.WIFI_CONNECTED));
            }

        }
    }

    /**
     * Resets the attempt counter before the first send, so each call allows five attempts again.
     */
    private void setDatetime() {
        setTimeIndex = 0;
        sendWifiTime();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (SEND_WIFI_TIME == msg.what) {
                sendWifiTime();
            }
        }
    };

    /**
     * Counts the attempt and sends the current UTC time to the device. A JSON reply with status 0
     * marks success; otherwise onFinish retries after 5 s. From setDatetime the counter runs 1
     * through 5, and after a failure at 5 the check 5 < 5 fails, so there are at most five
     * attempts.
     */
    private void sendWifiTime() {
        setTimeIndex++;
        try {
            HttpConnection.setWifiDateTime(getApplicationContext(),
                    TIME_FORMAT.format(new Date()),
                    new AsyncHttpResponseHandler() {
                        // Per-request result, because each attempt builds a new response handler.
                        boolean status = false;

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers, byte[] responseBody) {
                            try {
                                String result = new String(responseBody);
                                MyLog.d(TAG, "sendWifiTime response : " + result);
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            result);
                                    if (jsonObject.getInt("status") == 0) {
                                        status = true;
                                        MyLog.d(TAG, "sendWifiTime onSuccess");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, byte[] responseBody,
                                              Throwable error) {
                            MyLog.d(TAG, "sendWifiTime onFailure ");
                        }

                        @Override
                        public void onFinish() {
                            MyLog.d(TAG, "status: " + status + "  TimeIndex: "
                                    + setTimeIndex);
                            // Runs after success or failure, so a network error and a non-zero
                            // status both lead to a retry.
                            if (!status && setTimeIndex < 5) {
                                handler.sendEmptyMessageDelayed(SEND_WIFI_TIME,
                                        5000);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A call with a listener always sends the request, while a call without one runs only when no
     * request is pending. The flag is cleared in onFinish, or here if sending throws at once.
     */
    public void checkProductInfo(final OnFinishListener listener) {
        if (listener != null || !isCheckProductInfoing) {
            isCheckProductInfoing = true;
            try {
                MyLog.d(TAG, "checkProductInfo : "
                        + GlobalConsts.Firmware.GET_PRODUCT_INFO_URL);
                HttpConnection.getProductInfo(this,
                        new AsyncHttpResponseHandler() {
                            // Collected in onSuccess and copied to the config only in onFinish,
                            // once the outcome is known.
                            String productType = "";
                            String sn = "";
                            boolean status = false;
                            boolean isTFCard;
                            boolean isBattery;

                            @Override
                            public void onStart() {
                                MyLog.d(TAG, "getProductInfo onStart");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] responseBody) {
                                String result = new String(responseBody);
                                MyLog.d(TAG, "getProductInfo result = " + result);
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            result);
                                    productType = jsonObject.optString(
                                            "type", "");
                                    // A value of 1 means true; a missing or different value gives
                                    // false.
                                    isTFCard = jsonObject.optInt("tfcard", 0) == 1;
                                    isBattery = jsonObject.optInt(
                                            "battinfo", 0) == 1;
                                    sn = jsonObject.optString("sn", "");
                                    // Set before the version fields are read; a parse failure
                                    // earlier leaves status false, and the config is then reset.
                                    status = true;
                                    String hwver = jsonObject.optString("hwver",
                                            "0.0.0");
                                    String fwver = jsonObject.optString("fwver",
                                            "0.0.0");
                                    // Stored with "0.0.0" for any version field the reply lacks.
                                    SharedPreferencesHelper.storeCurrentProduct(FILE_LIST, productType, fwver, hwver, sn);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                MyLog.d(TAG,
                                        "getProductInfo onFailure, statusCode:"
                                                + statusCode + " " + error.getMessage());
                            }

                            @Override
                            public void onFinish() {
                                MyLog.d(TAG, "getProductInfo onFinish status = "
                                        + status);
                                isCheckProductInfoing = false;
                                // On success the values go into the shared config and the clock
                                // push restarts; on a failed request or a bad reply the config is
                                // reset.
                                if (status) {
                                    GLOBAL_CONFIG.connectedWireless = status;
                                    GLOBAL_CONFIG.productType = productType;
                                    GLOBAL_CONFIG.sn = sn;
                                    GLOBAL_CONFIG.isTfcard = isTFCard;
                                    GLOBAL_CONFIG.isBattery = isBattery;
                                    setDatetime();
                                } else {
                                    GLOBAL_CONFIG.reset();
                                }
                                // The listener is called whether the check succeeded or not.
                                if(listener!=null) {
                                    listener.onFinish();
                                }

                            }
                        });
            } catch (Exception e) {
                MyLog.e(TAG, "getProductInfo Exception : " + e.getMessage());
                isCheckProductInfoing = false;
            }
        }
    }
    /**
     * Reacts only to Wi-Fi network-state changes and ignores other actions.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
                    .getAction())) {
                onWifiChange();
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy through the stored wifiReceiver.
     */
    private void registerReceiver() {
        wifiReceiver = new WifiReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * Puts the given files into the interaction as a copy selection, rebuilding the interaction
     * first if it is null.
     */
    public void copyFileInfos(ArrayList<FileInfo> fileInfos) {
        if (interaction == null) {
            interaction = new FileInteraction();
        }
        interaction.copy(fileInfos);
    }

    public void moveFileInfos(ArrayList<FileInfo> fileInfos) {
        if (interaction == null) {
            interaction = new FileInteraction();
        }
        interaction.move(fileInfos);
    }

    /**
     * Does nothing when there is no interaction.
     */
    public void clearFileInfos() {
        if (interaction != null) {
            interaction.clear();
        }
    }

    /**
     * These queries answer false, or an empty list, when there is no interaction.
     */
    public boolean canPaste() {
        return interaction != null ? interaction.canPaste() : false;
    }

    public boolean isMoveState() {
        return interaction != null ? interaction.isMoveState() : false;
    }

    /**
     * True only while in move state and with this path selected.
     */
    public boolean isMoveFile(String fileAbsolute) {
        return isMoveState() && isFileSelected(fileAbsolute) ? true : false;
    }

    public boolean isFileSelected(String fileAbsolute) {
        return interaction != null ? interaction.isFileSelected(fileAbsolute) : false;
    }

    public ArrayList<FileInfo> getSelectedFiles() {
        return interaction != null ? interaction.getSelectedFiles() : new ArrayList<FileInfo>();
    }

    /**
     * Matches prefixes in order: SD11 or SDC, then SD10, SC1 and PD4000, each mapped to a string
     * resource. Any other type is returned unchanged and a null type gives "". For example, a type
     * starting with PD4000 matches none of the earlier prefixes and gets the phone_disk text.
     */
    public String getProductName(){
        String productName = GLOBAL_CONFIG.productType != null ? (
                            (GLOBAL_CONFIG.productType.startsWith("SD11") || GLOBAL_CONFIG.productType.startsWith("SDC"))
                                    ? getString(R.string.apple_pan)
                                    : GLOBAL_CONFIG.productType.startsWith("SD10")
                                    ? getString(R.string.apple_card)
                                    : GLOBAL_CONFIG.productType.startsWith("SC1")
                                    ? getString(R.string.apple_box)
                                    : GLOBAL_CONFIG.productType.startsWith("PD4000")
                                    ? getString(R.string.phone_disk)
                                    : GLOBAL_CONFIG.productType
        ) : "";
        return productName;
    }


    /**
     * Maps each tab view id to its switchFragment key; other ids fall through and do nothing.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_tab_setting:
                    switchFragment(SETTING_FRAGMENT);
                    break;
                case R.id.tv_tab_storage:
                    switchFragment(STORAGE_FRAGMENT);
                    break;
                case R.id.tv_tab_my:
                    switchFragment(MY_FRAGMENT);
                    break;
                case R.id.tv_tab_remote:
                    switchFragment(REMOTE_FRAGMENT);
                    break;
            }

        }
    };

}
