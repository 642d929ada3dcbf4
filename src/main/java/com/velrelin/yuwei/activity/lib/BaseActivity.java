/*
 * Base screen that fixes the order of setup in onCreate: status bar colour, content view, instance
 * state, views, event wiring, data, then optional EventBus registration and registration with
 * ActivityManager. Subclasses supply setContentView and initData, and they may pass
 * ActivityOptions to the two-argument onCreate; the plain onCreate uses the defaults. onDestroy
 * undoes the EventBus and ActivityManager registrations.
 */
package com.velrelin.yuwei.activity.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.util.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static, so it holds the simple name of whichever subclass last ran onCreate, shared by all
     * instances.
     */
    protected static String TAG = "BaseActivity";
    protected Context mContext;
    private ActivityOptions mActivityOptions;

    /**
     * The lint check is suppressed because super.onCreate is called inside the overload this
     * delegates to.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, ActivityOptions.build());
    }

    protected void onCreate(Bundle savedInstanceState, ActivityOptions options) {
        super.onCreate(savedInstanceState);
        initWindowStatusBarColor();
        TAG = this.getClass().getSimpleName();
        mContext = this;
        mActivityOptions = options;
        setContentView();
        initInstance(savedInstanceState);
        // initViews runs after setContentView, so ButterKnife binding sees the inflated views.
        initViews();
        bindEvents();
        initData();
        if (mActivityOptions.isSupportEventBus) {
            EventBus.getDefault().register(this);
        }
        ActivityManager.addActivity(this);
    }

    private void initWindowStatusBarColor() {
        StatusBarUtils.setWindowStatusBarColor(this, getResources().getColor(R.color.title_bg), true);
    }

    protected abstract void setContentView();

    protected void initInstance(Bundle savedInstanceState) {
    }

    protected abstract void initData();

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Reads the options saved in onCreate, so the same flag that registered this screen also
        // unregisters it.
        if (mActivityOptions.isSupportEventBus) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        ActivityManager.removeActivity(this);
    }

    protected void initViews() {
        if (mActivityOptions.isSupportButterKnife) {
            ButterKnife.bind(this);
        }
    }

    protected void bindEvents() {
    }

    protected void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    protected void onBack() {
        ActivityCompat.finishAfterTransition(this);
    }
}
