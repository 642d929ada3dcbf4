/*
 * Abstract base activity that gives subclasses a title-less window, one ImageLoader instance
 * shared by every activity through a static field, and toast and progress-dialog helpers. The
 * helpers post their work to handler, created with the activity, so they can be called from any
 * thread while the UI change runs on the handler's thread. progressDialog is created lazily,
 * reused across calls, and dropped by hideProgressDialog and onDestroy.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    /**
     * Static, so clearCache and stopImageLoader act on the loader used by all activities, not just
     * this one.
     */
    protected static ImageLoader imageLoader = ImageLoader.getInstance();
    protected ProgressDialog progressDialog;
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler();


    protected void clearCache() {
        imageLoader.clearMemoryCache();
        imageLoader.clearDiscCache();
    }

    /* 停止Imageloader */
    public void stopImageLoader() {
        imageLoader.stop();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must set their content only after calling super.onCreate, since the feature
        // cannot be requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyLog.v(TAG, "onCreate >> ");
    }

    protected void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showToast(BaseActivity.this, message);
            }
        });
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }


    protected void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    protected void showProgressDialog(String message) {
        showProgressDialog(message, false);
    }

    protected void showProgressDialog(final String message, final boolean cancelable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The one dialog is reused: a second call only changes the message and
                    // cancelable flag and shows it again.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(BaseActivity.this);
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

    protected void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cleared even when it was not showing, so the next show builds a fresh
                    // dialog.
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }
}
