/*
 * Lets the user choose a network for a remote device to bridge onto over HTTP, or turn on the
 * phone's own hotspot for that device to join, and shows whether it is already bridged. initData
 * builds the list and starts a status poll: checkWdsStatus runs 3 s after start and then every 5
 * s, writing bridgingSSID and netStatus into the global config. Tapping a row either returns the
 * SSID to the caller (IS_SELECT) or opens a dialog that leads through onBridgingWifi to setWDS.
 * After the device accepts, checkWds polls until it is online or a hotspot client appears, while a
 * 120 s timer calls cancelBridging. The cancelBridging flag, mHandler and the global config are
 * shared by all of these loops.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.dialog.AlertDialog;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.ui.WifiInputDialog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.CommonUtils;
import com.velrelin.yuwei.value.WifiInfo;
import com.velrelin.yuwei.wifi.WifiHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BridgingWifiActivity extends CustomActivity {

    private final static String TAG = BridgingWifiActivity.class.getSimpleName();

    /**
     * Backing list that the adapter was built on, so getApList only clears and refills it and then
     * notifies the adapter, without building a new adapter.
     */
    private ArrayList<WifiInfo> mWifiList;

    private PullToRefreshListView mListView;

    private CustomAdapter<WifiInfo> mAdapter;

    private RelativeLayout rlWifiConnected = null;

    private TextView tvWifiConnectName = null;

    private TextView tvWifiAvailableTitle = null;

    /**
     * Registered in initData and unregistered in onDestroy, only when it is non-null.
     */
    private WifiReceiver wifiReceiver;

    /**
     * Progress dialog shown during a bridging attempt. It is created and dismissed only inside
     * mHandler posts, so a hide posted before a show runs before it.
     */
    private ProgressDialog bridgingDialog;

    /**
     * Set false when a bridging attempt starts, and true on user cancel or timeout. checkWDS and
     * hotspotClientRunnable test it before each retry, which is how their polling loops stop.
     */
    private boolean cancelBridging;

    /**
     * One Timer per screen, holding the 120 s bridging timeout. onDestroy cancels it, so the
     * timeout does not fire after the screen is gone.
     */
    private Timer mTimer;

    /**
     * Set by scanWifi and cleared by the receiver on the first scan-results broadcast, so only a
     * scan started here refreshes the list.
     */
    private boolean isScan;

    /**
     * Read from the IS_SELECT extra, false when absent. When true, tapping a network returns its
     * SSID with result code 10002 instead of bridging.
     */
    private boolean isSelect = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_bridging_wifi, true);
        setToolbarTitle(R.string.link_to_internet);
        isSelect = getIntent().getBooleanExtra("IS_SELECT", false);
    }

    @Override
    protected void initData() {
        super.initData();
        mTimer = new Timer();
        rlWifiConnected = (RelativeLayout) findViewById(R.id.rl_wifi_connected);
        tvWifiConnectName = (TextView) findViewById(R.id.tv_wifi_connect_name);
        tvWifiAvailableTitle = (TextView) findViewById(R.id.tv_wifi_available_title);
        mListView = (PullToRefreshListView) findViewById(R.id.wifi_list);
        // isEmpty covers both null and "", so either case shows the internet_none text.
        if (TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)) {
            tvWifiConnectName.setText(R.string.internet_none);
        } else {
            tvWifiConnectName.setText(MyMainActivity.getGlobalConfig().bridgingSSID);
        }
        // Pulling the list re-fetches it from the device. getApList's onFinish calls
        // updateListView, which calls onRefreshComplete to end the pull animation.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
                getApList();
            }
        });

        mWifiList = new ArrayList<WifiInfo>();
        mAdapter = new CustomAdapter<WifiInfo>(this, R.layout.wifi_item, mWifiList) {

            // The row's connect button passes the adapter position straight to doWifiConnect, with
            // no header offset. Hotspot rows show the bridging_hotspot text instead of an SSID,
            // and an empty capabilities string picks the unlocked icon.
            @Override
            public void convert(ViewHolder holder, final int position, WifiInfo wifiInfo) {
                MyLog.d(TAG, "wifiInfo == " + wifiInfo.SSID + "    capabilities = " + wifiInfo.capabilities + " level =>> " + wifiInfo.level);
                holder.setText(R.id.tv_wifi_name, wifiInfo.isHotspot ? getString(R.string.bridging_hotspot) : wifiInfo.SSID);
                holder.setImageResourceAndLevel(R.id.iv_wifi_lock_type,
                        TextUtils.isEmpty(wifiInfo.capabilities) ? R.drawable.wifi_nolock : R.drawable.wifi_locked, wifiInfo.level);
                holder.getView(R.id.tv_connect).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doWifiConnect(position);
                    }
                });
            }

        };

        mListView.setAdapter(mAdapter);
        // On a NAS the eth1 port is queried first, and its callback decides whether to show a
        // detail dialog or the normal view. Other devices go straight to updateView.
        if (MyMainActivity.getGlobalConfig().isNas()) {
            checkEth1Status();
        } else {
            updateView();
        }
        registerReceiver();
        // The first status poll starts after 3000 ms. From then on, checkWdsStatus's onFinish
        // re-posts wdsRunnable every 5000 ms.
        mHandler.postDelayed(wdsRunnable, 3000);
    }

    /**
     * Shows the bridged panel when bridgingSSID is non-null. Otherwise it shows the network list
     * and fetches it. Unlike initData this tests only for null, so a bridgingSSID of "" counts as
     * bridged here.
     */
    private void updateView() {
        if (MyMainActivity.getGlobalConfig().bridgingSSID != null) {
            rlWifiConnected.setVisibility(View.VISIBLE);
            tvWifiAvailableTitle.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        } else {
            // getApList is asynchronous. updateListView below redraws the current contents now,
            // and getApList's onFinish redraws again once the new list has arrived.
            getApList();
            rlWifiConnected.setVisibility(View.GONE);
            tvWifiAvailableTitle.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
            updateListView();
        }
    }

    /**
     * Called from the eth1 HTTP callback, so the work is moved to the UI thread. Status 1 shows
     * the eth_getting_ip text, and status 2 shows eth_ip_detail followed by the ip. Any other
     * value falls back to updateView, including the -1 default kept when the request or JSON
     * parsing failed.
     */
    private void updateView(final int status, final String ip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 1) {
                    showEthDetail(getString(R.string.eth_getting_ip));
                } else if (status == 2) {
                    showEthDetail(getString(R.string.eth_ip_detail) + " " + ip);
                } else {
                    updateView();
                }
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler. Only the confirm button leads to
     * doExitBridging, and cancel just closes the dialog.
     */
    public void onExitBridging(View v) {
        new AlertDialog(this).builder().setCancelable(false)
                .setMsg(getString(R.string.bridging_exit_confirm_message))
                .setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doExitBridging();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    /**
     * The screen finishes whether or not the exit succeeded, and the toast reports which. The
     * hotspot is switched off when the global config says the bridge used it.
     */
    private void doExitBridging() {
        showProgressDialog(R.string.please_wait);
        exitWds(new OnExitListener() {
            @Override
            public void onFinish(boolean status) {
                hideProgressDialog();
                AndroidUtils.showToast(BridgingWifiActivity.this, status ? R.string.bridging_exit_success : R.string.bridging_exit_fail);
                if (MyMainActivity.getGlobalConfig().bridgingHotspot) {
                    onCancelHotspot();
                }
                finish();
            }
        });
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Cancelling mTimer drops a pending 120 s timeout, and removing wdsRunnable stops a status
     * poll that is queued but not yet sent.
     */
    @Override
    protected void onDestroy() {
        mTimer.cancel();
        mHandler.removeCallbacks(wdsRunnable);
        if(wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        super.onDestroy();
    }

    /**
     * Kept as one instance so that removeCallbacks in onDestroy can find the queued copy.
     */
    private Runnable wdsRunnable = new Runnable() {
        @Override
        public void run() {
            checkWdsStatus();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // The position given here counts the pull-to-refresh list's extra leading row, so 1 is
        // subtracted to get the adapter index.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyLog.d(TAG, "OnItemClickListener:" + position);
            if (mListView instanceof PullToRefreshListView) {
                onListItemClick(parent, view, position - 1, id);
            } else {
                onListItemClick(parent, view, position, id);
            }
        }
    };

    private void onListItemClick(AdapterView<?> parent, View view, final int position,
                                 long id) {
        doWifiConnect(position);
    }

    /**
     * The item is checked for null before use. In select mode the SSID goes back to the caller and
     * the screen closes. Otherwise the hotspot entry opens the hotspot form and other entries open
     * the connect dialog.
     */
    private void doWifiConnect(int position) {
        WifiInfo info = mAdapter.getItem(position);
        if (info != null) {
            MyLog.d(TAG, "isSelect = " + isSelect);
            if (isSelect) {
                Intent intent = new Intent();
                intent.putExtra("SELECT_WIFI_SSID", info.SSID);
                setResult(10002, intent);
                finish();
            } else {
                if (info.isHotspot) {
                    openHotspot();
                } else {
                    openWifiDialog(info);
                }
            }
        }
    }

    /**
     * Called from HTTP callbacks and the receiver, so both the notify and the end of the pull
     * animation are moved to the UI thread.
     */
    private void updateListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView.onRefreshComplete();
            }
        });

    }

    private void scanWifi() {
        // The flag is set before startScan so that the receiver recognises the results broadcast
        // this scan produces.
        isScan = true;
        WifiHelper.getInstance(this).openWifi();
        WifiHelper.getInstance(this).startScan();
    }

    private void openWifiDialog(final WifiInfo info) {
        // type comes from createWifiInfo. 0 (no WPA or WEP found) only asks for confirmation,
        // while 1 (WPA) and 2 (WEP) open WifiInputDialog to collect a password. Any other type
        // does nothing.
        if (info != null) {
            if (info.type == 0) {
                Dialog dialog = new android.app.AlertDialog.Builder(BridgingWifiActivity.this)
                        .setTitle(info.SSID)
                        .setMessage(R.string.wifi_connect_confirm)
                        .setPositiveButton(R.string.wifi_connection,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        onBridgingWifi(info);
                                    }
                                }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog.show();
            } else if (info.type == 1 || info.type == 2) {
                WifiInputDialog dialog = new WifiInputDialog(this, info, new WifiInputDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(WifiInfo wifiInfo) {
                        onBridgingWifi(wifiInfo);
                    }
                });
                dialog.show();
            }
        }
    }

    private void onBridgingWifi(WifiInfo wifiInfo) {
        // The chosen SSID and password are stored before the request is sent.
        MyLog.d(TAG, "wifiInfo => " + wifiInfo.SSID);
        SharedPreferencesHelper.storeBridgingWifi(this, wifiInfo.SSID, wifiInfo.password);
        setWDS(wifiInfo);
    }

    private void getApList() {
        // Expects JSON like {"status":0,"ssids":[...]}. Only status 0 replaces the list. A
        // non-zero status, bad JSON or an HTTP failure leaves the old entries in place. onFinish
        // runs in every case, so the list is redrawn and the progress dialog hidden either way.
        showProgressDialog(getString(R.string.loading));
        try {
            HttpConnection.getApList(this, new AsyncHttpResponseHandler() {
                // Kept on the handler instance so that onFinish can log the outcome of onSuccess.
                boolean status = false;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "getApList onSuccess : " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        status = jsonObject.getInt("status") == 0;
                        MyLog.d(TAG, "getApList status : " + status);
                        if (status) {
                            JSONArray jsonArray = jsonObject.getJSONArray("ssids");
                            mWifiList.clear();
                            MyLog.d(TAG, "jsonArray = " + jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject wifiObj = jsonArray.getJSONObject(i);
                                MyLog.d(TAG, "wifiObj = " + wifiObj);
                                // createWifiInfo returns null for entries missing a required
                                // field, and these are skipped instead of ending the loop.
                                WifiInfo wifiInfo = createWifiInfo(wifiObj);
                                if(wifiInfo != null) {
                                    mWifiList.add(wifiInfo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        MyLog.e(TAG, "getApList : " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getApList onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "getApList onFinish, status:" + status);
                    updateListView();
                    hideProgressDialog();
                }
            });
        } catch (Exception e) {
            // Covers an exception thrown before the request starts, where onFinish never runs to
            // hide the progress dialog.
            MyLog.e(TAG, e.getMessage());
            hideProgressDialog();
        }
    }

    private void setWDS(final WifiInfo wifiInfo) {
        // If the last status poll already saw the device online, no request is sent and only the
        // view is refreshed.
        if (MyMainActivity.getGlobalConfig().netStatus) {
            updateView();
        } else {
            MyLog.d(TAG, "wifiInfo =>> " + wifiInfo.SSID + " type = " + wifiInfo.type + " keyIndex = " + wifiInfo.keyIndex);
            HashMap<String, String> parameters = new HashMap<>();
            // type is sent as a decimal string, so 1 becomes "1".
            parameters.put("type", "" + wifiInfo.type);
            parameters.put("SSID", wifiInfo.SSID);
            // The password is URL-encoded with the platform default charset, so "a b&c" is sent as
            // "a+b%26c". A null password is sent as "".
            parameters.put("passwd", wifiInfo.password != null ? URLEncoder.encode(wifiInfo.password) : "");
            parameters.put("wepkey", wifiInfo.keyIndex);
            showBridgingDialog(wifiInfo.isHotspot);
            try {
                HttpConnection.setWDS(this, parameters, new AsyncHttpResponseHandler() {
                    boolean status = false;

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String result = new String(responseBody);
                        MyLog.d(TAG, "setWDS onSuccess" + result);
                        try {
                            status = new JSONObject(result).getInt("status") == 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        MyLog.d(TAG, "setWDS onFailure, statusCode:" + statusCode + " " + error.getMessage());
                    }

                    // Only a parsed status of 0 moves on to checkWds. An HTTP failure or
                    // unparsable body leaves status false, which hides the dialog and shows the
                    // failure toast.
                    @Override
                    public void onFinish() {
                        MyLog.d(TAG, "setWDS onFinish, status:" + status);
                        if (status) {
                            checkWds(wifiInfo);
                        } else {
                            hideBridgingDialog();
                            AndroidUtils.showCenterToast(BridgingWifiActivity.this, R.string.bridging_network_fail);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any HTTP success counts as exited, without reading the body. On success the global bridging
     * state is reset and the phone's Wi-Fi is restored through doConnectWifi. The listener may be
     * null, as when cancelBridging calls this.
     */
    private void exitWds(final OnExitListener listener) {
        try {
            HttpConnection.exitWDS(this, new AsyncHttpResponseHandler() {
                boolean status = false;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    status = true;
                    MyMainActivity.getGlobalConfig().initBridging();
                    MyLog.d(TAG, "exitWDS onSuccess");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "exitWDS onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "exitWDS onFinish");
                    if (status) {
                        doConnectWifi();
                    }
                    if (listener != null) {
                        listener.onFinish(status);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives whether the exit request reached onSuccess.
     */
    interface OnExitListener {
        void onFinish(boolean status);
    }

    private void doConnectWifi() {
        // If the phone's access point is on, it is switched off using its configured SSID and an
        // empty key. Wi-Fi is reopened after a 1 s sleep that blocks the handler's thread, and the
        // phone rejoins the saved SSID when it is not blank. The base IP is then reset to a fixed
        // address and bridgingHotspot is cleared. Otherwise only the Wi-Fi reopen and rejoin are
        // done.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (WifiHelper.getInstance(BridgingWifiActivity.this.mContext).wifiApIsEnabled()) {
                    WifiConfiguration wifiConfig = WifiHelper.getInstance(BridgingWifiActivity.this.mContext).getWifiApConfiguration();
                    String ssid = "", key = "";
                    if (wifiConfig != null) {
                        ssid = wifiConfig.SSID;
                    }
                    WifiHelper.getInstance(BridgingWifiActivity.this.mContext).setWifiApEnabled(ssid, key, false);
                    CommonUtils.sleep(1000L);
                    WifiHelper.getInstance(BridgingWifiActivity.this.mContext).openWifi();
                    String currentSsid = SharedPreferencesHelper.getCurrentSsid(BridgingWifiActivity.this);
                    if (currentSsid.trim().length() > 0) {
                        WifiHelper.getInstance(BridgingWifiActivity.this.mContext).connectionWifi(currentSsid);
                    }

                    GlobalConsts.initIP("10.168.168.1");
                    MyMainActivity.getGlobalConfig().bridgingHotspot = false;
                } else {
                    WifiHelper.getInstance(BridgingWifiActivity.this.mContext).openWifi();
                    String currentSsid = SharedPreferencesHelper.getCurrentSsid(BridgingWifiActivity.this);
                    if (currentSsid.trim().length() > 0) {
                        WifiHelper.getInstance(BridgingWifiActivity.this.mContext).connectionWifi(currentSsid);
                    }
                }
            }
        });
    }

    /**
     * A hotspot attempt makes the phone start an access point with the given SSID, password and
     * type, then waits for the device to join it. Any other attempt waits for netStatus. Both
     * kinds arm the same 120 s timeout.
     */
    private void checkWds(WifiInfo wifiInfo) {
        if (wifiInfo.isHotspot) {
            WifiHelper.getInstance(this).setWifiApEnabled(wifiInfo.SSID, wifiInfo.password, wifiInfo.type, true);
            checkHotspotClient();
        } else {
            checkWDS();
        }
        setTimerTask(wifiInfo.isHotspot);
    }

    private void checkHotspotClient() {
        // The first client lookup runs 3 s after the access point is enabled.
        mHandler.postDelayed(hotspotClientRunnable, 3000);
    }

    /**
     * Looks up, among hotspot clients, the IP of the device whose MAC is the saved BSSID, retrying
     * every 5 s while cancelBridging is false. Once found, that IP becomes the base IP, the
     * connected, hotspot and reset-server flags are set, and the screen closes with the success
     * toast.
     */
    private Runnable hotspotClientRunnable = new Runnable() {
        @Override
        public void run() {
            if (!cancelBridging) {
                String bssid = SharedPreferencesHelper.getCurrentBssid(BridgingWifiActivity.this);
                MyLog.i(TAG, "ip BSSID: " + bssid);
                String ip = AndroidUtils.getIpFromHotspotByMac(bssid);
                if (ip == null || ip.equals("")) {
                    mHandler.postDelayed(this, 5000);
                } else {
                    //success
                    GlobalConsts.initIP(ip);
                    hideBridgingDialog();
                    MyMainActivity.getGlobalConfig().connectedWireless = true;
                    MyMainActivity.getGlobalConfig().bridgingHotspot = true;
                    MyMainActivity.getGlobalConfig().resetHttpServer = true;
                    showWdsDialog();
                }
            }
        }
    };

    /**
     * Posted so that the dismissal, toast and finish run in order on mHandler after any hide
     * already queued.
     */
    private void showWdsDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hideBridgingDialog();
                AndroidUtils.showToast(mContext, R.string.bridging_network_success);
                finish();
            }
        });
    }

    private void setTimerTask(final boolean isHotspot) {
        // 120 * 1000 = 120000 ms, so the attempt fails after two minutes unless the screen has
        // already finished and cancelled mTimer. The task runs on the Timer's own thread, which is
        // why cancelBridging moves to the UI thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelBridging(true, isHotspot);
            }
        }, 120 * 1000);
    }

    /**
     * The timeout passes isShowMessage true, so it shows the failure toast and hides the dialog.
     * The cancel button passes false because it has already dismissed the dialog. Setting the flag
     * stops both polling loops. The device is told to exit with no listener, the phone's access
     * point is switched off for hotspot attempts, and the screen closes.
     */
    private void cancelBridging(final boolean isShowMessage, final boolean isHotspot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowMessage) {
                    AndroidUtils.showToast(BridgingWifiActivity.this, R.string.bridging_network_fail);
                    hideBridgingDialog();
                }
                cancelBridging = true;
                exitWds(null);
                if (isHotspot) {
                    onCancelHotspot();
                }
                hideProgressDialog();
                finish();
            }
        });
    }

    private void showBridgingDialog(final boolean isHotspot) {
        // hideBridgingDialog posts its dismissal before the post below creates the new dialog, so
        // an earlier dialog is gone first. The flag is reset at once so that an earlier cancel
        // does not stop this attempt's polling.
        hideBridgingDialog();
        cancelBridging = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    bridgingDialog = new ProgressDialog(BridgingWifiActivity.this);
                    bridgingDialog.setTitle(R.string.message);
                    bridgingDialog.setMessage(BridgingWifiActivity.this.getString(R.string.bridging_waiting));
                    // Back cannot cancel the dialog, so the negative button is the only way the
                    // user can abort from it.
                    bridgingDialog.setCancelable(false);
                    bridgingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelBridging = true;
                        }
                    });
                    bridgingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelBridging = true;
                            cancelBridging(false, isHotspot);
                        }
                    });
                    bridgingDialog.show();
                } catch (Exception e) {
                    MyLog.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * The field is cleared even when the dialog was not showing, so the next show always starts
     * from null.
     */
    private void hideBridgingDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bridgingDialog != null && bridgingDialog.isShowing()) {
                    bridgingDialog.dismiss();
                }
                bridgingDialog = null;
            }
        });
    }

    /**
     * Runs on every network-state broadcast. When the phone is on a different SSID from the saved
     * one, it reconnects to the saved one. A null saved SSID does nothing.
     */
    private void doConnect() {
        String currentSsid = WifiHelper.getInstance(mContext).getCurrentSsid();
        String saveSsid = SharedPreferencesHelper.getCurrentSsid(this);
        if (saveSsid != null && !saveSsid.equals(currentSsid)) {
            WifiHelper.getInstance(mContext).connectionWifi(saveSsid);
        }
    }

    /**
     * Does not query the device itself. It re-reads the netStatus that the separate checkWdsStatus
     * loop refreshes every 5 s, checking again every 3 s until that turns true or the flag is set.
     */
    private void checkWDS() {
        if (!cancelBridging) {
            MyLog.d(TAG, "checkWDS >>>>>>>>>>>>>");
            if (MyMainActivity.getGlobalConfig().netStatus) {
                // Tells the global config to rebuild its HTTP server now that the device is online
                // through the bridge.
                MyMainActivity.getGlobalConfig().resetHttpServer = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideBridgingDialog();
                        AndroidUtils.showToast(mContext, R.string.bridging_network_success);
                        finish();
                    }
                });
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkWDS();
                    }

                }, 3000);
            }
        }
    }

    /**
     * Status 1 means bridged: bridgingSSID takes "SSID" (null when absent) and netStatus is true
     * only for NetStatus 1 (missing counts as 0). Any other status, or an HTTP failure, clears
     * both. A parse error leaves the previous values as they were.
     */
    private void checkWdsStatus() {
        try {
            HttpConnection.getWDS(this, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "getWDS onSuccess response" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            MyMainActivity.getGlobalConfig().bridgingSSID = jsonObject.optString("SSID", null);
                            int NetStatus = jsonObject.optInt("NetStatus", 0);
                            MyMainActivity.getGlobalConfig().netStatus = NetStatus == 1;
                        } else {
                            MyMainActivity.getGlobalConfig().bridgingSSID = null;
                            MyMainActivity.getGlobalConfig().netStatus = false;
                        }
                    } catch (Exception e) {
                        MyLog.e(TAG, "getWDS = " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getWDS onFailure, statusCode:" + statusCode + " " + error.getMessage());
                    try {
                        MyMainActivity.getGlobalConfig().bridgingSSID = null;
                        MyMainActivity.getGlobalConfig().netStatus = false;
                    } catch (Exception e) {
                        MyLog.e(TAG, "getWDS = " + e.getMessage());
                    }
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "getWDS onFinish");
                    // Rescheduling from onFinish keeps the loop alive after failures too. If
                    // getWDS throws before a handler is attached, the loop stops. It also stops once
                    // the screen is finishing.
                    if (!isFinishing()) {
                        mHandler.postDelayed(wdsRunnable, 5000);
                    }
                }

            });
        } catch (Exception e) {
            MyLog.e(TAG, "getWDS exception " + e.getMessage());
        }

    }

    /**
     * status starts at -1 and ip at "", and both keep these values if the request fails or the
     * body does not parse. onFinish always hides the progress dialog and passes them to
     * updateView(int, String).
     */
    private void checkEth1Status() {
        showProgressDialog(R.string.eth_checking);
        try {
            HttpConnection.getEth1Status(this, new AsyncHttpResponseHandler() {
                int status = -1;
                String ip = "";

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        status = jsonObject.optInt("status", -1);
                        ip = jsonObject.optString("ip", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getEth1Status onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    hideProgressDialog();
                    updateView(status, ip);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moved to the UI thread so it can be called from any callback. The single button only
     * dismisses the dialog.
     */
    private void showEthDetail(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BridgingWifiActivity.this);
                builder.setTitle(R.string.message);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.confirm_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Pre-fills the form from the stored hotspot SSID and password. The local bridgingDialog
     * shadows the field, and the field is not touched here. getButton is called after show(), once
     * the dialog's buttons exist, and is then checked against the starting values and again after
     * every edit of either field.
     */
    private void openHotspot() {
        hotspot.SSID = SharedPreferencesHelper.getHotspotSsid(this);
        hotspot.preSharedKey = SharedPreferencesHelper.getHotspotPassword(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.hotspot_dialog, null);
        final EditText ssidText = (EditText) view.findViewById(R.id.ssid_text);
        final EditText passwordText = (EditText) view.findViewById(R.id.password_text);
        CheckBox passwordCheckBox = (CheckBox) view.findViewById(R.id.password_checkBox);
        ssidText.setText(hotspot.SSID);
        passwordText.setText(hotspot.preSharedKey);
        final android.app.AlertDialog bridgingDialog = new android.app.AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.bridging_hotspot)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String ssid = ssidText.getText().toString().trim();
                        String key = passwordText.getText().toString().trim();
                        openHotspot(ssid, key);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        bridgingDialog.show();
        final Button positiveButton = bridgingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        updateHotspotDialog(hotspot.SSID, hotspot.preSharedKey, positiveButton);
        ssidText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String ssid = editable.toString().trim();
                String key = passwordText.getText().toString().trim();
                updateHotspotDialog(ssid, key, positiveButton);
            }
        });
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String key = editable.toString().trim();
                String ssid = ssidText.getText().toString().trim();
                updateHotspotDialog(ssid, key, positiveButton);
            }
        });
        passwordCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox switches between a visible and a masked password. Focus is set
                // again after the input type changes.
                passwordText.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AndroidUtils.setFocus(passwordText);
            }
        });
    }

    /**
     * type is 1 when the password has at least 8 characters and 0 otherwise, so "" gives an open
     * network and "12345678" gives type 1. The form only accepts an empty password or one of 8 to
     * 64 characters. isHotspot sends setWDS and checkWds down the access-point path.
     */
    private void openHotspot(String ssid, String password) {
        hotspot.SSID = ssid;
        hotspot.preSharedKey = password;
        SharedPreferencesHelper.storeHotspot(this, ssid, password);
        WifiInfo wifiInfo = new WifiInfo();
        wifiInfo.type = 0;
        if (password.length() >= 8) {
            wifiInfo.type = 1;
        }
        wifiInfo.SSID = hotspot.SSID;
        wifiInfo.password = hotspot.preSharedKey;
        wifiInfo.isHotspot = true;
        setWDS(wifiInfo);
    }

    /**
     * Enabled only when the SSID is non-empty and the password is either empty or 8 to 64
     * characters long. For example, 7 characters disables the button, 0 and 64 enable it, and 65
     * disables it.
     */
    private void updateHotspotDialog(String ssid, String password, Button positiveButton) {
        boolean enabled = true;
        if (password.length() != 0 && (password.length() < 8 || password.length() > 64)) {
            enabled = false;
        }
        if (ssid.length() == 0) {
            enabled = false;
        }
        positiveButton.setEnabled(enabled);
    }

    /**
     * Switches off the phone's access point using the remembered hotspot settings. After 500 ms it
     * reopens Wi-Fi and rejoins the saved SSID when it is not blank.
     */
    private void onCancelHotspot() {
        WifiHelper.getInstance(this).setWifiApEnabled(hotspot.SSID, hotspot.preSharedKey, hotspot.type, false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiHelper.getInstance(BridgingWifiActivity.this).openWifi();
                String currentSsid = SharedPreferencesHelper.getCurrentSsid(BridgingWifiActivity.this);
                if (currentSsid.trim().length() > 0) {
                    WifiHelper.getInstance(BridgingWifiActivity.this).connectionWifi(currentSsid);
                }
            }

        }, 500L);
    }

    private void registerReceiver() {
        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * A scan-results broadcast only refreshes the list while isScan is set, then clears it. Each
     * network-state change runs doConnect.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isScan && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                updateListView();
                isScan = false;
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                doConnect();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private WifiInfo createWifiInfo(ScanResult result) {
        WifiInfo wifiInfo = null;
        int channel = WifiHelper.getChannel(result.frequency);
        if (channel != 0) {
            wifiInfo = new WifiInfo();
            wifiInfo.SSID = result.SSID;
            wifiInfo.channel = channel;
            wifiInfo.level = WifiManager.calculateSignalLevel(result.level, 100);
            String capabilities = result.capabilities.toLowerCase();
            StringBuffer capabilitiesBuffer = new StringBuffer("");
            if (capabilities.indexOf("wpa") != -1) {
                capabilitiesBuffer.append("WPA");
                wifiInfo.type = 1;
            }
            if (capabilities.indexOf("wpa2") != -1) {
                if (capabilitiesBuffer.length() > 0) {
                    capabilitiesBuffer.append("/");
                }
                capabilitiesBuffer.append("WPA2");
                wifiInfo.type = 1;
            }
            if (capabilities.indexOf("wep") != -1) {
                capabilitiesBuffer.append("WEP");
                wifiInfo.type = 2;
            }
            if (capabilitiesBuffer.length() == 0) {
                wifiInfo.type = 0;
            }
            wifiInfo.capabilities = capabilitiesBuffer.toString();
        }
        return wifiInfo;
    }

    @SuppressLint("DefaultLocale")
    private WifiInfo createWifiInfo(JSONObject wifiObj) {
        WifiInfo wifiInfo = null;
        try {
            String essid = wifiObj.getString("ESSID");
            String encryptionkey = wifiObj.getString("Encryptionkey");
            String encryption = wifiObj.getString("Encryption");
            String auth = wifiObj.getString("Auth");
            int signal = wifiObj.optInt("Signal", 0);
            if(TextUtils.isEmpty(auth)) {
                auth = "";
            }
            wifiInfo = new WifiInfo();
            wifiInfo.SSID = essid;
            wifiInfo.channel = 0;
            wifiInfo.level = WifiManager.calculateSignalLevel(0-signal, 4);
            MyLog.d(TAG, "ESSID = " + essid + " Encryptionkey = " + encryptionkey + " Encryption = " + encryption + " Auth = " + auth + " Signal = " + signal + " level => " + wifiInfo.level);
            String capabilities = auth.toLowerCase();
            StringBuffer capabilitiesBuffer = new StringBuffer("");
            if (capabilities.indexOf("wpa") != -1) {
                capabilitiesBuffer.append("WPA");
                wifiInfo.type = 1;
            }
            if (capabilities.indexOf("wpa2") != -1) {
                if (capabilitiesBuffer.length() > 0) {
                    capabilitiesBuffer.append("/");
                }
                capabilitiesBuffer.append("WPA2");
                wifiInfo.type = 1;
            }
            if (capabilities.indexOf("wep") != -1) {
                capabilitiesBuffer.append("WEP");
                wifiInfo.type = 2;
            }
            if (capabilitiesBuffer.length() == 0) {
                wifiInfo.type = 0;
            }
            wifiInfo.capabilities = capabilitiesBuffer.toString();
        } catch (Exception ex) {
            MyLog.e(TAG, ex.getMessage());
            wifiInfo = null;
        }
        return wifiInfo;
    }

    /**
     * The phone's own hotspot settings, filled by the openHotspot methods and read by
     * onCancelHotspot to switch the access point off again.
     */
    class Hotspot {
        String SSID;
        int type;
        String preSharedKey;
        boolean isOpen;
    }

    private Hotspot hotspot = new Hotspot();
}
