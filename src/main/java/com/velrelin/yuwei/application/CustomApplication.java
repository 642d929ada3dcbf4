package com.velrelin.yuwei.application;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrelin.yuwei.activity.LoginActivity;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.value.Constant;

/**
 * The app: installs the crash handler and the image loader, and sends a kicked-out user to the
 * login screen.
 */
public class CustomApplication extends Application {

    private static final String TAG = CustomApplication.class.getSimpleName();

    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        CrashHandler.getInstance().init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * The account was signed in elsewhere: opens the login screen without its automatic login.
     * Called from the socket's thread, so it posts to the main thread.
     */
    public void onKickout() {
        MyLog.d(TAG, "onKickout");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CustomApplication.this, LoginActivity.class);
                intent.putExtra(Constant.KEY_LOGIN_NOT_AUTO, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }
}
