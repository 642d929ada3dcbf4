/*
 * Loads either a URL or inline HTML into one WebView, taking both and the title from the starting
 * Intent. initData uses mWebView, so it depends on initViews having found the view first. Back
 * steps through the page history before it leaves the screen, and the WebView is destroyed with
 * the activity.
 */
package com.velrelin.yuwei.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;

/**
 * Shows a web page (GlobalConsts.Extra.WEB_URL) or an HTML text (WEB_CONTENT) under the given
 * title; WEB_JS_ENABLED turns JavaScript on.
 */
public class WebViewActivity extends CustomActivity {

    private WebView mWebView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_webview, true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mWebView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        setToolbarTitle(intent.getStringExtra(GlobalConsts.Extra.WEB_TITLE));
        // JavaScript stays off unless the extra is present and true.
        mWebView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra(GlobalConsts.Extra.WEB_JS_ENABLED, false));
        String url = intent.getStringExtra(GlobalConsts.Extra.WEB_URL);
        // A non-empty URL takes precedence; a missing or empty one falls back to the HTML content
        // extra.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        } else {
            mWebView.loadDataWithBaseURL(null, intent.getStringExtra(GlobalConsts.Extra.WEB_CONTENT), "text/html", "utf-8", null);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity is still being torn
        // down.
        mWebView.destroy();
        super.onDestroy();
    }
}
