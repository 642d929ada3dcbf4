/*
 * Fills the connected device's status screen: battery level and charging state, flash storage use,
 * product type, serial and versions, and the Wi-Fi MAC address. onCreate binds the battery views
 * and then starts four independent asynchronous HTTP requests. Each response handler parses a JSON
 * body and passes the values to an update method that touches views only through runOnUiThread or
 * the inherited handler. No request waits on another, so each section fills in when its response
 * arrives, and a network or parse failure is only logged or ignored. The battery row and its
 * request depend on the global config's battery flag.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.ProductInfo;
import com.velrelin.yuwei.ui.StorageSpaceBar;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class DeviceStateActivity extends BaseActivity {

    final static String TAG = "DeviceStateActivity";

    private FrameLayout batteryFrameLayout;
    private ImageView batteryImage;
    private TextView batteryView;
    private TextView chargingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_state);
        // findViews must run before init, because initBattery later sizes batteryImage against
        // batteryFrameLayout, which are held in these fields.
        findViews();
        init();
    }

	private void init() {
        getBattery();
		getSpace();
		getProductInfo();
        getMac();
    }

	private void findViews() {
        batteryFrameLayout = (FrameLayout) findViewById(R.id.battery_frame_layout);
        batteryImage = (ImageView) findViewById(R.id.battery_image);
        batteryView = (TextView) findViewById(R.id.battery_textView);
        chargingView = (TextView) findViewById(R.id.charging_textView);
        // The battery row is made visible only here; getBattery checks the same flag, so no
        // battery request is sent when the row stays hidden.
        if (MyMainActivity.getGlobalConfig().isBattery) {
            findViewById(R.id.battery_row).setVisibility(View.VISIBLE);
        }
	}

    private void getMac() {
        try {
            HttpConnection.getDeviceWifiMacAddress(this, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    MyLog.d(TAG, "getDeviceWifiMacAddress onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Decoded with the platform default charset.
                        String result = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int status = jsonObject.getInt("status");
                            // Only status 0 counts as success; any other status, or a missing MAC
                            // key (which makes getString throw), leaves the MAC view unchanged.
                            if (status == 0) {
                                String mac = jsonObject.getString("MAC");
                                updateMac(mac);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, "getDeviceWifiMacAddress onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting to the UI thread means the view is changed only there, whichever thread delivered
     * the response.
     */
    private void updateMac(final String mac) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView macView = (TextView) findViewById(R.id.mac);
                macView.setText(mac);
            }
        });
    }

	/**
	 * 获取设备信息
	 */
	private void getProductInfo() {
        // If this returned null, reading its fields on the next line throws inside the try, so
        // neither the immediate display nor the request happens.
        final ProductInfo info = SharedPreferencesHelper.getCurrentProduct(getApplication());
        try {
            // The stored product is shown at once so the screen has values before the network
            // answers.
            updateAbout(info.type, info.sn, String.valueOf(info.version), String.valueOf(info.hardwareVersion));
            HttpConnection.getProductInfo(this, new AsyncHttpResponseHandler() {
                // These fields start from the stored values and are overwritten only by a parsed
                // success, so onFinish shows fresh values after success and the stored ones again
                // after failure.
                String productType = info.type;
                String firmwareVersion = String.valueOf(info.version);
                String hardwareVersion = String.valueOf(info.hardwareVersion);
                String sn = info.sn;

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    try{
						JSONObject jsonObject = new JSONObject(new String(responseBody));
                        // optString gives an empty string for a missing key, so an absent field is
                        // shown and stored as empty rather than keeping the old value.
                        productType = jsonObject.optString("type", "");
                        sn = jsonObject.optString("sn", "");
                        firmwareVersion = jsonObject.optString("fwver", "");
                        hardwareVersion = jsonObject.optString("hwver", "");
                        // Persisting the values makes them the starting point the next time this
                        // screen opens.
                        SharedPreferencesHelper.storeCurrentProduct(getApplication(), productType, firmwareVersion, hardwareVersion, sn);
					} catch (Exception e){
						e.printStackTrace();
					}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, "getProductInfo onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }

                @Override
                public void onFinish() {
                    // onFinish runs after either outcome, which is why the display update lives
                    // here and not in onSuccess.
                    updateAbout(productType, sn, firmwareVersion, hardwareVersion);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void updateAbout(final String productType, final String sn, final String firmwareVersion, final String hardwareVersion) {

        runOnUiThread(new Runnable() {
            public void run() {
                TextView productTypeView = (TextView) findViewById(R.id.product_type);
                TextView snView = (TextView) findViewById(R.id.sn);
                TextView firmwareVersionView = (TextView) findViewById(R.id.firmware_version);
                TextView hardwareVersionView = (TextView) findViewById(R.id.hardware_version);

                productTypeView.setText(productType);
                snView.setText(sn);
                firmwareVersionView.setText(firmwareVersion);
                hardwareVersionView.setText(hardwareVersion);
            }
        });
    }

    private void getSpace() {
        try {
            HttpConnection.getFlashSize(this, new AsyncHttpResponseHandler() {

                @Override
                @SuppressLint("UseValueOf")
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    MyLog.d(TAG, "onSuccess response" + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // A missing key makes getLong throw, so nothing is shown and the space bar
                        // keeps its layout state.
                        long totalSpaceText = jsonObject.getLong("totalSize");
                        long usedSpaceText = jsonObject.getLong("usedSize");
						// A used size larger than the total is treated as invalid and both become
						// zero; for example totalSize 100 with usedSize 150 displays 0 for both.
						if (usedSpaceText > totalSpaceText)
						{
							usedSpaceText = 0;
							totalSpaceText = 0;
						}

						showTextView(totalSpaceText, usedSpaceText);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " " + error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("UseValueOf")
    private void showTextView(final long tos, final long userspace) {
        // The view work is posted through the handler inherited from the parent class instead of
        // running inside the response callback.
        handler.post(new Runnable() {
            public void run() {
                TextView spaceTotalView = (TextView) findViewById(R.id.space_total);
                TextView spaceUsedView = (TextView) findViewById(R.id.space_used);
                // 接口返回的大小以KB为单位
                final long totalstorage = tos * 1024;
                // Both values become bytes; for example a totalSize of 2048 gives 2,097,152.
                final long useStorage = userspace * 1024;
				spaceTotalView.setText(StringUtils.formetFileSize(totalstorage));
				spaceUsedView.setText(StringUtils.formetFileSize(useStorage));
                // Full and used values share the same byte scale, so the bar's proportion equals
                // usedSize divided by totalSize.
                initSpaceBar(totalstorage, useStorage);
            }
        });
    }

    private void initSpaceBar(long totalSpace, long usedSpace) {
        StorageSpaceBar spaceBar = (StorageSpaceBar) findViewById(R.id.space_bar);
        spaceBar.setVisibility(View.VISIBLE);
        spaceBar.setFullValue(totalSpace);
        spaceBar.setSpaceValue(R.drawable.space_bar_used, usedSpace);
        spaceBar.startAnimation();
    }

	private void getBattery() {
		if (MyMainActivity.getGlobalConfig().isBattery) {
			try {
				HttpConnection.getBatt(this, new AsyncHttpResponseHandler() {

					@Override
					@SuppressLint("UseValueOf")
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String result = new String(responseBody);
						MyLog.d(TAG, "onSuccess response" + result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int status = jsonObject.getInt("status");
							if (status == 0) {
                                // The value is a comma-separated string: the first part is the
                                // percentage and the second is compared with charge:1. So
                                // "80,charge:1" yields 80 and charging, while "80" alone yields 80
                                // and not charging.
                                String jsValue = jsonObject.getString("battery");
                                int battery = 0;
                                boolean charging = false;
                                String[] values = jsValue.split(",");
                                // A non-numeric percentage throws here and is swallowed, leaving
                                // battery 0 and charging false, which initBattery renders with the
                                // battery image hidden.
                                try {
                                    if (values.length > 0)
									    battery = new Integer(values[0]).intValue();
                                    if (values.length > 1)
									    charging = values[1].equals("charge:1");
                                } catch (Exception e) {}
								initBattery(battery, charging);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " " + error.getMessage());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * battery is percent representation, like 50, 80.
	 */
	private void initBattery(final int battery, final boolean charging) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyLog.v(TAG, "battery >> " + battery);
				// The percentage becomes a fraction clamped to 0..1, so 150 shows as full and -5
				// as empty.
				double result = battery / 100.0;
				if (result > 1) {
					result = 1;
				} else if (result < 0){
					result = 0;
				}
				// The fill width is that fraction of the frame's width; for battery 50 in a 300 px
				// frame, marginWidth is 150.
				int frameLayoutwidth = AndroidUtils.getViewWidth(batteryFrameLayout);
				int marginWidth = Double.valueOf(frameLayoutwidth * result)
						.intValue();

				// 设置电池图片
				if (battery > 0) {
					// Only for a positive value: the raw percentage, not the clamped fraction,
					// becomes the drawable level, while zero or less hides the image instead.
					batteryImage.setImageResource(R.drawable.battery_sel);
					batteryImage.setImageLevel(battery);
				} else {
					batteryImage.setVisibility(View.GONE);
				}

				// 设置电池图片宽度
				updateLayoutParams(marginWidth);
				// The text uses the clamped fraction, so an out-of-range report is shown clamped.
				batteryView.setText(StringUtils.formetPercent(result));

				// 是否正在充电
				chargingView.setVisibility(charging ? View.VISIBLE : View.GONE);
			}
		});

	}

	/**
	 * Applies the computed fill width by replacing the image's layout width and setting the params
	 * again.
	 */
	private void updateLayoutParams(int firstWidth) {
		ViewGroup.LayoutParams para;
		para = batteryImage.getLayoutParams();
		para.width = firstWidth;
		batteryImage.setLayoutParams(para);
	}

    /**
     * Finishes the activity; the View argument is not used.
     */
    public void onBack(View v) {
        finish();
    }

}
