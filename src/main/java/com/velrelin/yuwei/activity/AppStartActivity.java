/*
 * Splash screen shown at launch that starts and binds the SH service, tries an automatic login
 * from saved credentials, loads a launch ad into the full-screen image and then opens
 * MyMainActivity. Most of the timing runs through messages on mHandler: LOAD_AD runs loadAd 500 ms
 * after onCreate, and loadAd queues TO_HOME_PAGE 1000 ms later. Login and socket outcomes arrive
 * as EventBus events and are turned into message 1, which is AUTO_LOGIN_FINISH. The flags
 * autoLoginHasFinish, loadAdHasFinish and hasGoHome are shared by these paths, and hasGoHome keeps
 * toHomeActivity from starting MyMainActivity a second time.
 */
package com.velrelin.yuwei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrelin.yuwei.DB.sp.LoginSp;
import com.velrelin.yuwei.DB.sp.SystemConfigSp;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.service.AppUpgradeService;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.LoginEvent;
import com.velrelin.yuwei.shservice.event.SocketEvent;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.shservice.support.SHServiceConnector;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.TimeUtils;
import com.velrelin.yuwei.wifi.WifiHelper;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AppStartActivity extends Activity {

    private static final String TAG = AppStartActivity.class.getSimpleName();

    /**
     * Length of the skip countdown in milliseconds; with the 1000 ms tick set in showAdView the
     * button counts down for about three seconds.
     */
    private static final int SKIP_TIME = 3000;  // 跳过时间
    /**
     * Message codes for mHandler; the login and socket callbacks post the literal 1, which is
     * AUTO_LOGIN_FINISH.
     */
    private final static int AUTO_LOGIN_FINISH = 0x0001;
    private final static int LOAD_AD = 0x0002;
    private final static int TO_HOME_PAGE = 0x0003;

    private ImageView mScreenImage;
    private FancyButton mSkipButton;

    private CountDownTimer skipTimer;

    /**
     * Set to 1 when an automatic login is started and back to -1 after the next message-server
     * connection, so reqLoginMsgServer is sent only for a connection that follows an auto-login.
     */
    private int operationType = -1;

    /**
     * Both start true so that, without saved credentials or before an ad load begins, neither step
     * holds up the other; each turns false only while its own work is running.
     */
    private boolean autoLoginHasFinish = true;
    private boolean loadAdHasFinish = true;
    /**
     * Set once the next screen has been started; toHomeActivity returns early when it is true, and
     * the ad callbacks then skip showing the countdown.
     */
    private boolean hasGoHome = false;

    //启动SHService
    private void startIMService() {
        // Started as a plain service so it keeps running after this activity unbinds; onCreate
        // then binds to it through shServiceConnector.
        MyLog.d(TAG, "start SHService");
        Intent i = new Intent();
        i.setClass(this, SHService.class);
        startService(i);
    }

    /**
     * Created on the thread that builds the activity, so every case below runs there; the delays
     * set in onCreate and loadAd decide when LOAD_AD and TO_HOME_PAGE fire.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case AUTO_LOGIN_FINISH:
                    autoLoginHasFinish = true;
                    MyLog.d(TAG, "-toHomeActivity-= " + hasGoHome + " loadAdHasFinish = "+loadAdHasFinish);
                    if (loadAdHasFinish && !hasGoHome) {
                    }
                    break;
                case LOAD_AD:
                    loadAd();
                    break;
                case TO_HOME_PAGE:
                    toHomeActivity();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The service is started before the layout is built, so it is already running when
        // shServiceConnector binds further down.
        super.onCreate(savedInstanceState);
        startIMService();
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_appstart);

        updateView();

        checkNetwork();

        // The config store is initialised before it is read; the default login server is written
        // only when nothing is stored, so a saved server is kept.
        SystemConfigSp.instance().init(getApplicationContext());
        String currentServer = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER);
        if (TextUtils.isEmpty(currentServer)) {
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://203.0.113.10:9880/msg_server");
        }
        shServiceConnector.connect(this);
        // Registered here and unregistered in onDestroy; login and socket events reach the two
        // onEventMainThread methods only in between.
        EventBus.getDefault().register(this);
        mHandler.sendEmptyMessageDelayed(LOAD_AD, 500); // 延迟加载广告
        AppUpgradeService.startService(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        // Pending delayed messages are removed so that a queued TO_HOME_PAGE cannot open
        // MyMainActivity after this activity is gone.
        if (mHandler.hasMessages(LOAD_AD))
            mHandler.removeMessages(LOAD_AD);

        if (mHandler.hasMessages(TO_HOME_PAGE))
            mHandler.removeMessages(TO_HOME_PAGE);

        shServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
        cancelSkipTimer();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back resets the shared login manager and closes the splash without opening the main
        // screen.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            SHLoginManager.instance().reset();
            finish();
            return true;
        }
        // Only Back is consumed here; other keys reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void updateView() {
        mScreenImage = (ImageView) findViewById(R.id.screen_image);
        mScreenImage.setImageResource(R.drawable.bg_launch_screen_yuwei);
        mSkipButton = (FancyButton) findViewById(R.id.btn_skip);
        // The countdown is cancelled first so its onFinish cannot call toHomeActivity again;
        // hasGoHome would also stop a second start.
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSkipTimer();
                toHomeActivity();
            }
        });
    }

    private void loadAd() {
        // Marked unfinished while the image loads; both Glide callbacks set it back to true.
        loadAdHasFinish = false;
        MyLog.d(TAG, "loadAd - 1000");
        // Queued before the load begins, so the app moves on to the home screen 1000 ms later
        // whether or not the image has arrived.
        mHandler.sendEmptyMessageDelayed(TO_HOME_PAGE, 1000);
        Glide.with(this).
                load("http://ads.example/launchAd.jpg").
                error(R.drawable.bg_launch_screen_yuwei).placeholder(R.drawable.bg_launch_screen_yuwei).
                listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Both callbacks return false so Glide still puts the error or loaded
                        // drawable on mScreenImage; the countdown is shown only when auto-login
                        // has settled and the home screen is not yet open.
                        MyLog.d(TAG, "loadAd onException-> " + hasGoHome);
                        loadAdHasFinish = true;
                        if (autoLoginHasFinish && !hasGoHome) {
                            showAdView();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                                   Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        loadAdHasFinish = true;
                        if (autoLoginHasFinish && !hasGoHome) {
                            showAdView();
                        }
                        return false;
                    }
                }).into(mScreenImage);
    }

    private void showAdView() {

        String skip = getString(R.string.app_skip);

        // Counts down SKIP_TIME in 1000 ms steps, writing the remaining time after the skip label
        // on each tick and going home when it ends.
        skipTimer = new CountDownTimer(SKIP_TIME, 1000) {
            public void onTick(long millisUntilFinished) {
                mSkipButton.setText(skip + "  " + TimeUtils.formatSecond(millisUntilFinished));
            }

            public void onFinish() {
                mSkipButton.setText(skip);
                toHomeActivity();
            }
        };

        skipTimer.start();
        mSkipButton.setVisibility(View.VISIBLE);
        // A tap on the ad opens the main screen and then a web page on top of it; hasGoHome is set
        // first so later toHomeActivity calls do nothing.
        mScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasGoHome = true;
                IntentBuilder.startActivity(AppStartActivity.this, MyMainActivity.class);
                IntentBuilder.startWebViewActivity(AppStartActivity.this, "广告", "https://www.taobao.com", null, true);
                finish();
            }
        });
    }

    private void toHomeActivity() {
        MyLog.d(TAG, "--MyMainActivity--");
        // The guard lets the skip button, the countdown and TO_HOME_PAGE all call this without
        // opening MyMainActivity twice.
        if (hasGoHome) return;
        hasGoHome = true;
        IntentBuilder.startActivity(this, MyMainActivity.class);
        finish();
    }

    private void cancelSkipTimer() {
        // Nulling the field lets both the skip button and onDestroy call this; the second call
        // finds null and does nothing.
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
    }

    private void checkNetwork() {
        // With the device's Wi-Fi hotspot on, the stored BSSID is mapped to an IP and handed to
        // GlobalConsts; a null or empty IP makes no call, and with the hotspot off the IP is
        // reset.
        if (WifiHelper.getInstance(this).wifiApIsEnabled()) {
            String bssid = SharedPreferencesHelper.getCurrentBssid(this);
            String ip = AndroidUtils.getIpFromHotspotByMac(bssid);
            if (ip != null && !ip.equals("")) {
                GlobalConsts.initIP(ip);
            }
        } else {
            GlobalConsts.resetIP();
        }
    }


    /**
     * Receives bind callbacks; on connect it reads the saved login identity from the service and
     * starts an automatic login when a password is stored.
     */
    private SHServiceConnector shServiceConnector = new SHServiceConnector() {
        //服务断开
        @Override
        public void onServiceDisconnected() {
            MyLog.d(TAG, "onServiceDisconnected");
        }

        //服务启动
        @Override
        public void onSHServiceConnected() {
            //读取本地保存的登录信息并自动登录
            imService = shServiceConnector.getIMService();
            MyLog.d(TAG, "login#onSHServiceConnected imService = " + imService);

            try {
                // A null service, login manager or LoginSp ends the attempt with
                // autoLoginHasFinish still true, so the ad path is not held back.
                if (imService != null) {
                    SHLoginManager loginManager = imService.getLoginManager();
                    LoginSp loginSp = imService.getLoginSp();
                    MyLog.d(TAG, "loginManager:" + loginManager + "     loginSp::" + loginSp);
                    if (loginManager == null || loginSp == null) {
                        return;
                    }

                    LoginSp.SpLoginIdentity loginIdentity = loginSp.getLoginIdentity();
                    if (loginIdentity != null && !TextUtils.isEmpty(loginIdentity.getPwd())) {

                        MyLog.d(TAG, "loginIdentity = " + loginIdentity.getLoginName() + "/" + loginIdentity.getLoginId());

                        operationType = 1;
                        // Cleared before the login call so the ad callbacks wait; message 1 from a
                        // later login or socket event sets it back to true.
                        autoLoginHasFinish = false;
                        imService.getLoginManager().login(loginIdentity);
                    } else {
                        MyLog.d(TAG, "之前没有保存任何登陆相关信息，不进行自动登录");
                    }
                }
            } catch (Exception e) {
                // Any exception here is logged and dropped, leaving the splash to move on through
                // TO_HOME_PAGE or the skip button.
                MyLog.d(TAG, "loadIdentity failed");
            }
        }

    };

    private SHService imService;

    @Subscribe
    public void onEventMainThread(LoginEvent event) {
        MyLog.d(TAG, "LoginEvent = " + event);
        // Local success, server success and both failure kinds all end in the same message 1, so
        // the splash records only that login has settled, not how.
        switch (event) {
            case LOCAL_LOGIN_SUCCESS:
            case LOGIN_OK:
                onLoginSuccess();
                break;
            case LOGIN_AUTH_FAILED:
            case LOGIN_INNER_FAILED:
                onLoginFailure(event);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventMainThread(SocketEvent event) {
        switch (event) {
            case CONNECT_MSG_SERVER_FAILED:
            case REQ_MSG_SERVER_ADDRS_FAILED:
                onSocketFailure(event);
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                MyLog.d(TAG, "operationType = " + operationType);
                // Only a connection that follows an auto-login asks for the message-server login;
                // operationType is reset in either case.
                if (operationType == 1)
                    SHLoginManager.instance().reqLoginMsgServer();
                operationType = -1;
                break;
            default:
                break;
        }
    }

    private void onLoginSuccess() {
        MyLog.d(TAG, "onLoginSuccess");
        // 1 is AUTO_LOGIN_FINISH; sending it through mHandler moves the flag update onto the
        // handler's thread, whatever thread posted the event.
        mHandler.sendEmptyMessage(1);

    }

    private void onLoginFailure(LoginEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode: " + event.name());
        mHandler.sendEmptyMessage(1);
    }

    private void onSocketFailure(SocketEvent event) {
        MyLog.e(TAG, "onLoginError -> errorCode: " + event.name());
        mHandler.sendEmptyMessage(1);
    }
}
