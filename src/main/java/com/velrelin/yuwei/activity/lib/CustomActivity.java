/*
 * Adds to BaseActivity a message handler, an optional toolbar wrapped around the screen's layout,
 * a cache of views by id, and helpers for toasts and a single progress dialog. initData creates
 * the handler and initViews creates the cache, so a subclass that overrides either must call super
 * before using them. The show, hide, toast and dialog helpers post to the UI thread, so they can
 * be called from background callbacks. onDestroy clears pending handler work and dismisses the
 * dialog before BaseActivity's teardown.
 */
package com.velrelin.yuwei.activity.lib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.util.AndroidUtils;

import java.lang.ref.WeakReference;

public abstract class CustomActivity extends BaseActivity {

    protected Handler mHandler;
    protected Toolbar mToolbar;
    private SparseArray<View> mViews;
    /**
     * One dialog is reused for every message; it is set to null when hidden or on destroy, so the
     * next show builds a new one.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void initData() {
        mHandler = new MyHandler(this);
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Passing null removes every pending callback and message, so delayed runnables do not
            // run after the screen is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Cache of views by id used by showView, hideView and the custom title, created after
        // ButterKnife binding.
        if (mViews == null) {
            mViews = new SparseArray<>();
        }
    }

    /**
     * With supportActionBar, the toolbar layout becomes the content and the requested layout is
     * inflated into its body_frame; without it, the layout is set directly.
     */
    protected void setContentView(int layoutResID, boolean supportActionBar) {
        if (supportActionBar) {
            setContentView(R.layout.custom_toolbar_layout);
            supportToolbar();
            FrameLayout bodyFrame = (FrameLayout) findViewById(R.id.body_frame);
            bodyFrame.removeAllViews();
            // Inflated without a parent, so the body's root layout_ attributes are not applied,
            // and addView gives it the frame's default params.
            View bodyView = LayoutInflater.from(this).inflate(layoutResID, null);
            bodyFrame.addView(bodyView);
        } else {
            setContentView(layoutResID);
        }
    }

    protected void supportToolbar() {
        supportToolbar(true);
    }

    /**
     * The toolbar's own title is cleared, so only a title set through setToolbarTitle shows; with
     * navigation on, the back icon calls onBack.
     */
    protected void supportToolbar(boolean supportNavigation) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        if (supportNavigation) {
            mToolbar.setNavigationIcon(R.drawable.nav_back);
        }
        setSupportActionBar(mToolbar);
        if (supportNavigation) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
        }
    }

    protected void setToolbarTitle(int strRes) {
        setToolbarTitle(getString(strRes), true);
    }

    protected void setToolbarTitle(String title) {
        setToolbarTitle(title, true);
    }

    /**
     * Custom titles reuse one centred TextView cached under actionbar_textview: the first call
     * inflates common_title and adds it to the toolbar, and later calls only change its text.
     * Example: setting A and then B adds one view and shows B. With isCustom false the toolbar's
     * own title is used, and with no toolbar nothing happens.
     */
    protected void setToolbarTitle(String title, boolean isCustom) {
        if (null != mToolbar) {
            if (isCustom) {
                // A missing cache is created here and the lookup is skipped, since a new cache
                // cannot hold the title yet.
                if (mViews == null) {
                    mViews = new SparseArray<>();
                } else {
                    TextView textviewTitle = (TextView) mViews.get(R.id.actionbar_textview);
                    if (textviewTitle != null) {
                        textviewTitle.setText(title);
                        return;
                    }
                }
                View viewActionBar = getLayoutInflater().inflate(R.layout.common_title, null);
                Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
                TextView titleTextview = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
                titleTextview.setText(title);
                mViews.put(R.id.actionbar_textview, titleTextview);
                mToolbar.addView(viewActionBar, params);
            } else {
                mToolbar.setTitle(title);
            }
        }
    }

    /**
     * Looks the view up in the cache first and falls back to findViewById, caching any hit; an id
     * with no view is ignored.
     */
    protected void showView(final int viewId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = mViews.get(viewId);
                if (view == null) {
                    view = findViewById(viewId);
                    if (view == null) {
                        return;
                    }
                    mViews.put(viewId, view);
                }
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void hideView(int viewId) {
        hideView(viewId, false);
    }

    /**
     * Unlike showView, an uncached view is looked up only when required is true. Example:
     * hideView(id) on a view never cached does nothing, while hideView(id, true) finds, caches and
     * hides it.
     */
    protected void hideView(final int viewId, final boolean required) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = mViews.get(viewId);
                if (view != null) {
                    view.setVisibility(View.GONE);
                } else if (required) {
                    view = findViewById(viewId);
                    if (view != null) {
                        mViews.put(viewId, view);
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    protected void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showToast(mContext, message);
            }
        });
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    protected void showProgressDialog(String message) {
        showProgressDialog(message, false);
    }

    /**
     * Reuses the existing dialog, replacing only its message and cancel flag; the shorter
     * overloads make it non-cancelable. Any exception while showing is printed and swallowed.
     */
    protected void showProgressDialog(final String message, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(CustomActivity.this);
                    }
                    progressDialog.setMessage(message);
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
     * Clears the field even when the dialog was not showing, so the next showProgressDialog builds
     * a fresh dialog.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Holds the activity only weakly, so pending messages do not keep it alive; handleMessage is
     * empty, so only posted runnables do any work.
     */
    private static class MyHandler extends Handler {
        WeakReference<CustomActivity> mActivity;

        public MyHandler(CustomActivity activity) {
            this.mActivity = new WeakReference<CustomActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
