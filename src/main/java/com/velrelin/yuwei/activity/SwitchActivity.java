/*
 * Lets the user pick a device mode and, when a switch is needed, drives it over HTTP before
 * closing the screen. Both tap handlers first check the shared global config: without a wireless
 * connection they show an alert. When the config is in the opposing mode (PC mode for the wifi
 * row, wireless mode for the PC row), they call setCardwork; otherwise they just close the screen.
 * The request handler's onFinish picks the next step: status 1 waits 2000 ms and then records the
 * mode, while status 0 polls checkMountStatus until the mount reports success. The progress dialog
 * from onStart stays up across the wait and the polling.
 */
package com.velrelin.yuwei.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class SwitchActivity extends BaseActivity {
    /**
     * Log tag for every MyLog call in both request handlers.
     */
    static final String TAG = "SwitchActivity";

    private View pcView;
    private View wifiView;
    private TextView wifiDeviceTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch);

        pcView = findViewById(R.id.mode_pc);
        wifiView = findViewById(R.id.mode_wifi);

        wifiDeviceTip = (TextView) findViewById(R.id.mode_wifi_device_tip);

        // Both rows are clickable only if connectedWireless was true when the screen was created;
        // the tap handlers check the flag again when they run.
        pcView.setClickable(MyMainActivity.getGlobalConfig().connectedWireless);
        wifiView.setClickable(MyMainActivity.getGlobalConfig().connectedWireless);

        String product = MyMainActivity.FILE_LIST.getProductName();
        // With no known product name, the tip keeps its layout text; otherwise the name fills the
        // format argument of mode_wifi_device_tip.
        if (product != null) {
            wifiDeviceTip.setText(getString(R.string.mode_wifi_device_tip, product));
        }

    }

    /**
     * Sends no request and closes the screen through onTabView.
     */
    public void onMyDevice(View v) {
        onTabView(0);
    }

    /**
     * Sends switch status 0 only while the config is in PC mode; in any other mode the screen just
     * closes. Example: connected and in PC mode leads to setCardwork(0), then mount polling, then
     * onSwitchMode(0).
     */
    public void onWifiDevice(View v) {
        if(MyMainActivity.getGlobalConfig().connectedWireless) {
            if(MyMainActivity.getGlobalConfig().isPcMode())
                setCardwork(0);
            else
                onTabView(1);
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * Mirror of onWifiDevice: wireless mode sends switch status 1, which ends in onSwitchMode(1)
     * after a 2000 ms wait, and any other mode just closes the screen.
     */
    public void onPcDevice(View v) {
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            if(MyMainActivity.getGlobalConfig().isWirelessMode())
                setCardwork(1);
            else
                onTabView(1);
        } else {
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * One-button alert shown when there is no wireless connection; its button only dismisses it.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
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

    public void onBack(View v) {
        onBack();
    }

    /**
     * Finishing is delayed 250 ms through the inherited handler instead of happening at once.
     */
    private void onBack() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 250);
    }

    /**
     * Each path that leaves this screen comes through here and closes it with onBack's 250 ms
     * delay.
     */
    private void onTabView(int tabIndex) {
        onBack();
    }

    /**
     * Writes the new mode to the global config only after the device side has confirmed the
     * switch, then closes the screen.
     */
    private void onSwitchMode(int mode) {
        MyMainActivity.getGlobalConfig().switchMode(mode);
        onTabView(1);
    }

    private void setCardwork(final int switchStatus) {
        // When a TF card is in use but none is present, no request is sent and only a toast
        // appears, so no progress dialog is shown.
        if(MyMainActivity.getGlobalConfig().isTfcard && !MyMainActivity.getGlobalConfig().existTfcard) {
            AndroidUtils.showCenterToast(getApplicationContext(), R.string.enable_sd_card);
            return;
        }

        try {
            HttpConnection.setCardwork(this, switchStatus, new AsyncHttpResponseHandler() {

                // Per-request flag set in onSuccess and read in onFinish, which the async client
                // calls after either onSuccess or onFailure.
                boolean isSuccess = false;

                @Override
                public void onStart() {
                    super.onStart();
                    showProgressDialog(R.string.switching);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "setCardwork onSuccess response" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Only a JSON status of 0 counts as success; any other status, a missing
                        // key or unparsable text leaves isSuccess false and ends in switch_fail.
                        if(0 == jsonObject.getInt("status")){
                            isSuccess = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Failure only logs; the fail toast comes from onFinish because isSuccess
                    // stays false.
                    MyLog.d(TAG, "setCardwork onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    MyLog.d(TAG, "setCardwork onFinish");
                    if (isSuccess) {
                        // Status 1 has no confirmation call, so the dialog is held for 2000 ms
                        // before the mode is recorded.
                        if(switchStatus == 1) {
                            SwitchActivity.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    onSwitchMode(1);
                                }
                            }, 2000);
                        } else {
                            // Status 0 keeps the dialog up and hands over to mount polling, which
                            // records mode 0 once the mount reports status 0.
                            checkMountStatus();
                        }
                    } else {
                        hideProgressDialog();
                        AndroidUtils.showToast(SwitchActivity.this, R.string.switch_fail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the mount status, then in onFinish either completes the switch to mode 0 or
     * schedules itself again.
     */
    private void checkMountStatus() {
        try {
            HttpConnection.getMountStatus(this, new AsyncHttpResponseHandler() {

                // A new handler is built for each poll, so a success from an earlier attempt never
                // carries over.
                private boolean isSuccess = false;

                // Shows no dialog of its own; the one opened by setCardwork's onStart is still up.
                @Override
                public void onStart() {
                    MyLog.d(TAG, "getMountStatus onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "getMountStatus onSuccess response" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if(0 == jsonObject.getInt("status")){
                            isSuccess = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "getMountStatus onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    // Any other status, bad JSON or a failed request retries after 2000 ms, with
                    // no retry limit, until the screen is finishing.
                    if(isSuccess){
                        hideProgressDialog();
                        onSwitchMode(0);
                    } else if (!isFinishing()) {
                        SwitchActivity.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkMountStatus();
                            }
                        }, 2000);
                    }
                }
            });
        } catch (Exception e) {
            // A request that throws while it is being built is logged and not rescheduled.
            e.printStackTrace();
            MyLog.e(TAG, "getMountStatus exception " + e.getMessage());
        }
    }
}
