/*
 * Lets the user view and change a remote device's settings over HTTP: its Wi-Fi SSID, password and
 * security mode, charging current, auto power-off time and NAS state, and turn its power off.
 * initData starts asynchronous queries. Each reply handler stores the device value in a field
 * (wifiInfo, chargval, autoPowerOffTime, nasStatus) and posts a UI update. The Wi-Fi reads are
 * chained: the key is requested only after the SSID arrives. Those fields hold the last known
 * device values, so a slider or switch change is sent only when it differs. After a SSID/key
 * write, either a status 0 reply or a later Wi-Fi state broadcast opens the success dialog.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.ActivityManager;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingActivity extends CustomActivity {

	static final String TAG = "SettingActivity";

	/**
	 * Security mode values sent to the device as secMode and used to choose the checked radio
	 * button; getWifiKey treats any reported mode other than exactly WPA as WEP.
	 */
	private static final String SEC_MODE_WPA = "WPA";
	private static final String SEC_MODE_WEP = "WEP";

	/**
	 * Maps a current-slider position (0 to 15) to a charging current in mA, which is shown in
	 * currentView and sent to the device. initChargCurrent searches the values in reverse to find
	 * the position for a device value.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Integer> currents = new HashMap<Integer, Integer>();

	static {
		currents.put(0, 100);
		currents.put(1, 190);
		currents.put(2, 280);
		currents.put(3, 360);
		currents.put(4, 450);
		currents.put(5, 550);
		currents.put(6, 630);
		currents.put(7, 700);

		currents.put(8, 780);
		currents.put(9, 880);
		currents.put(10, 960);
		currents.put(11, 1000);
		currents.put(12, 1080);
		currents.put(13, 1160);
		currents.put(14, 1240);
		currents.put(15, 1320);
	}

	/**
	 * Last SSID, key and security mode read from the device. getSSID fills ssid and getWifiKey
	 * fills the key and mode. onModify and checkPassword compare user input against them.
	 */
	private WifiInfo wifiInfo = new WifiInfo();

	private EditText edtSsid;
	private EditText edtPasswordOld;
	private EditText edtPasswordNew;
	private EditText edtPasswordConfirm;

	private Switch passSwitch;
	private RadioButton webRadio;
	private RadioButton wpaRadio;

	private Switch closeSwitch;

	/**
	 * NAS state last read from or sent to the device; storeNasStatus sends a request only when the
	 * switch differs from it.
	 */
	private boolean nasStatus;
	private Switch nasSwitch;

	private SeekBar currentSeekbar;
	private TextView currentView;
	/**
	 * Charging current in mA last read or stored; it stays 0 until getChargCurrent succeeds, and
	 * it is compared against the slider's choice before sending.
	 */
	private int chargval;

	private SeekBar powerSeekbar;
	private TextView powerView;
	/**
	 * Power-off value last read or stored, equal to the power slider's progress; the label shows 0
	 * with the setting_power_not_turn_off text.
	 */
	private int autoPowerOffTime;

	/**
	 * Cleared at the start of each onModify and set just before a SSID/key write is sent. While it
	 * is true, a Wi-Fi state broadcast also brings up the success dialog, so the dialog can appear
	 * without an HTTP reply.
	 */
	private boolean changeWifi;

	private WifiReceiver wifiReceiver;

	/**
	 * Kept so that showSuccessTip does not stack a second dialog when both the HTTP reply and the
	 * broadcast arrive.
	 */
	private AlertDialog tipDialog;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_setting, true);
		setToolbarTitle(R.string.item_setting);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The NAS switch sends nothing when toggled; its state is pushed to the device here each
		// time the screen leaves the foreground.
		storeNasStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The receiver exists only after initViews has registered it, and unregistering a receiver
		// that was never registered throws.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		MyLog.d(TAG, "initViews---");

		// Views are looked up first because updateViews and the listeners in bindEvents read these
		// fields.
		findViews();
		updateViews();
		registerReceiver();
	}

	@Override
	protected void initData() {
		super.initData();
		// Each query is asynchronous. The current, power and NAS rows are made visible only by
		// their reply handlers, which are started only for the feature flags checked here.
		getSSID();
		if (MyMainActivity.getGlobalConfig().isBattery) {
			getChargCurrent();
			getAutoPowerOffTime();
		}
		if (MyMainActivity.getGlobalConfig().isNas()) {
			getNasStatus();
		}
	}

	private void findViews() {

		edtSsid = (EditText) findViewById(R.id.edt_ssid);
		edtPasswordOld = (EditText) findViewById(R.id.edt_password_old);
		edtPasswordNew = (EditText) findViewById(R.id.edt_password_new);
		edtPasswordConfirm = (EditText) findViewById(R.id.edt_password_confirm);
		passSwitch = (Switch) findViewById(R.id.pass_switch);
		webRadio = (RadioButton) findViewById(R.id.radioWep);
		wpaRadio = (RadioButton) findViewById(R.id.radioWpa);

		nasSwitch = (Switch) findViewById(R.id.nas_switch);
		closeSwitch = (Switch) findViewById(R.id.close_switch);

		currentSeekbar = (SeekBar)findViewById(R.id.current_seekbar);
		currentView = (TextView)findViewById(R.id.current_view);

		powerSeekbar = (SeekBar)findViewById(R.id.power_seekbar);
		powerView = (TextView)findViewById(R.id.power_view);
	}

	private void updateViews() {
		String fwVersion = SharedPreferencesHelper.getFirmwareVersion(this);
		Log.v(TAG, "FirmwareVersion: " + fwVersion);

		if (MyMainActivity.getGlobalConfig().isBattery && !ProduceUtils.isAppleDisk(MyMainActivity.getGlobalConfig().productType)) {
			final View passTypeRow = findViewById(R.id.password_type_row);
			MyLog.d(TAG, "passTypeRow = " + passTypeRow);
		}

		if (MyMainActivity.getGlobalConfig().isTfcard) {
			final View passTypeRow = findViewById(R.id.password_type_row);
			MyLog.d(TAG, "passTypeRow = " + passTypeRow);
		}
	}

	@Override
	protected void bindEvents() {
		passSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enabledPassword(isChecked);
			}
		});

		closeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only switching on asks for confirmation. Cancelling the dialog sets the switch
				// back off, which re-enters here with false and does nothing.
				if (isChecked) {
					showTurnOffDialog();
				}
			}
		});

		currentSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user update the label; initChargCurrent sets the label itself
				// when it moves the slider in code.
				if (fromUser) {
					currentView.setText(getString(R.string.setting_current_setting) + ": " + currents.get(progress) + "mA");
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// The request goes out when the finger lifts, and only if the current differs from
				// chargval. For example, stopping at position 3 gives 360 mA, which is sent unless
				// chargval is already 360. chargval is updated at once, before the device
				// confirms.
				Integer charging_current = currents.get(seekBar.getProgress());
				if (charging_current != null) {
					if (chargval != charging_current) {
						storeChargCurrent(charging_current);
						chargval = charging_current;
					}
				}
			}
		});

		powerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Position 0 is labelled with the not-turn-off text; any other position shows
					// the raw number.
					powerView.setText(getString(R.string.setting_power_setting) + ": " + (progress == 0 ? getString(R.string.setting_power_not_turn_off) : progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// The slider position is sent as the time value unchanged, with the same
				// compare-then-store step as the current slider.
				int time = seekBar.getProgress();
				if (time != autoPowerOffTime) {
					storeAutoPowerOffTime(time);
					autoPowerOffTime = time;
				}
			}
		});

		webRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the newly checked button acts, unchecking the other so at most one stays
				// checked.
				if (isChecked) {
					changeRadio(SEC_MODE_WEP);
				}
			}
		});
		wpaRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					changeRadio(SEC_MODE_WPA);
				}
			}
		});
	}

	/**
	 * The old-password field is enabled only when the device already has a non-blank key;
	 * checkPassword checks the old password only in that case too. The new and confirm fields
	 * always follow the switch.
	 */
	private void enabledPassword(boolean enable) {
		if (wifiInfo.wifiKey != null && wifiInfo.wifiKey.trim().length() >= 1) {
			edtPasswordOld.setEnabled(enable);
		}
		edtPasswordNew.setEnabled(enable);
		edtPasswordConfirm.setEnabled(enable);
	}

	/**
	 * Unchecks the button opposite to tag, and a null tag unchecks the WEP button. updateSsidView
	 * calls this with wifiInfo.secMode, which is still null on the first pass because the key
	 * query has not answered yet.
	 */
	private void changeRadio(String tag) {
		if (tag == null) {
			webRadio.setChecked(false);
		} else if (tag.equals(SEC_MODE_WEP)) {
			wpaRadio.setChecked(false);
		} else if (tag.equals(SEC_MODE_WPA)) {
			webRadio.setChecked(false);
		}
	}

    /**
     * Its public View-taking signature matches Android's XML onClick handler form. With the
     * password switch off, only the SSID changes and the current key and mode are resent. With it
     * on, the new password and the selected mode are validated first.
     */
    public void onModify(View v) {
		changeWifi = false;
		String newSsid = edtSsid.getText().toString().trim();
		MyLog.d(TAG, "newSsid = " + newSsid);
		if (!passSwitch.isChecked()) {
			// 未开密码开关
			if (newSsid.equals("")) {
				AndroidUtils.showCenterToast(this, R.string.setting_ssid_empty);

				edtSsid.setFocusable(true);
			} else if ((wifiInfo.wifiKey == null || wifiInfo.wifiKey.length() == 0) && newSsid.equals(wifiInfo.ssid)) {
				AndroidUtils.showCenterToast(this, R.string.setting_ssid_valid);

				edtSsid.setFocusable(true);
			} else {
				// The current key is passed as userKey with an empty new key, and the device's
				// existing mode is kept.
				storeWifiKeyAndSsid(newSsid, wifiInfo.wifiKey, "", wifiInfo.secMode);
			}
		} else {
			// 开启密码
			if (checkPassword()) {
				String newPass = edtPasswordNew.getText().toString().trim();
				String secMode = wpaRadio.isChecked() ? SEC_MODE_WPA : SEC_MODE_WEP;
				storeWifiKeyAndSsid(newSsid, wifiInfo.wifiKey, newPass, secMode);
			}
		}
    }

	/**
	 * Checks run in order: the length for the chosen mode, then new equals confirm, then old
	 * equals the device key when there is one. It returns false after a toast at the first failure
	 * and clears the offending field for the last two checks.
	 */
	private boolean checkPassword() {
		boolean can_go_next = false;
		String old = edtPasswordOld.getText().toString().trim();
		String newpassword = edtPasswordNew.getText().toString().trim();
		String newpasswordconfirm = edtPasswordConfirm.getText().toString().trim();
		String secMode = wpaRadio.isChecked() ? SEC_MODE_WPA : SEC_MODE_WEP;
		// WPA accepts 8 to 64 characters, and WEP only 5, 13 or 16. For example, a 10-character
		// WEP password fails here before the confirm field is even compared.
		if (secMode.equals(SEC_MODE_WPA)) {
			int newPass = newpassword.length();
			if (newPass < 8 || newPass > 64) {
				AndroidUtils.showCenterToast(this, R.string.setting_wifi_password_length);
				return can_go_next;
			}
		} else if (secMode.equals(SEC_MODE_WEP)) {
			int pswd = newpassword.length();
			if (pswd != 5 && pswd != 13 && pswd != 16) {
				AndroidUtils.showCenterToast(this, R.string.setting_wep_warning_message);
				return can_go_next;
			}
		}

		if (!newpassword.equals((newpasswordconfirm))) {
			AndroidUtils.showCenterToast(this, R.string.setting_input_wifi_password);
			edtPasswordConfirm.setText("");
			edtPasswordConfirm.setFocusable(true);
		} else if (wifiInfo.wifiKey != null && wifiInfo.wifiKey.trim().length() >= 1 && !old.equals(wifiInfo.wifiKey)) {
			AndroidUtils.showCenterToast(this, R.string.setting_check_wifi_password);
			edtPasswordOld.setText("");
			edtPasswordOld.setFocusable(true);
		} else {
			can_go_next = true;
		}

		return can_go_next;
	}

	// 查询SSID
	private void getSSID() {
		// Starts the Wi-Fi read chain. A reply with status 0 stores the SSID, and updateSsidView
		// then requests the key for it. Any other status or a parse error leaves the form
		// unchanged.
		try {
			HttpConnection.getSsid(SettingActivity.this, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					MyLog.d(TAG, "getSsid onSuccess");
					String result = new String(responseBody);
					try {
						JSONObject jo = new JSONObject(result);
						int statusCode2 = jo.getInt("status");
						if (statusCode2 == 0) {
							wifiInfo.ssid = jo.getString("ssid");
							updateSsidView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getSsid onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread before touching views. It fills the SSID field with the cursor at its
	 * end and enables the switch and SSID field only now that an SSID is known.
	 */
	private void updateSsidView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				edtSsid.setText(wifiInfo.ssid);
				if (wifiInfo.ssid != null) {
					edtSsid.setSelection(wifiInfo.ssid.length());
				}
				// The key query sends wifiInfo.ssid, so it can start only after the SSID has been
				// stored.
				getWifiKey();
				passSwitch.setEnabled(true);
				edtSsid.setEnabled(true);
				changeRadio(wifiInfo.secMode);
			}
		});
	}

	// 查询WifiKey
	private void getWifiKey() {
		try {
			HttpConnection.getWifiKey(SettingActivity.this, wifiInfo.ssid, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					MyLog.d(TAG, "getWifiKey onSuccess");
					try {
						JSONObject jo = new JSONObject(result);
						int resultCode = jo.getInt("status");
						if (resultCode == 0) {
							// A missing key becomes an empty string, and any mode other than
							// exactly WPA becomes WEP, so after a status 0 reply neither field is
							// null.
							wifiInfo.wifiKey = jo.optString("wifiKey", "").trim();
							wifiInfo.secMode = jo.optString("secMode", "");
							if (!wifiInfo.secMode.equals(SEC_MODE_WPA)) {
								wifiInfo.secMode = SEC_MODE_WEP;
							}
							updatePasswordView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getWifiKey onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the radio for the mode, and that button's listener unchecks the other. It turns the
	 * password switch on when the device has a non-blank key, which enables the fields through
	 * enabledPassword.
	 */
	private void updatePasswordView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (wifiInfo.secMode.equals(SEC_MODE_WEP)) {
					RadioButton webRadio = ((RadioButton) findViewById(R.id.radioWep));
					webRadio.setChecked(true);
				} else {
					wifiInfo.secMode = SEC_MODE_WPA;
					RadioButton wpsRadio = ((RadioButton) findViewById(R.id.radioWpa));
					wpsRadio.setChecked(true);
				}

				if (wifiInfo.wifiKey.trim().length() >= 1) {
					passSwitch.setChecked(true);
				}
			}
		});
	}

	/**
	 * The reply's chargval is used without a status check; if the key is absent, getInt throws,
	 * the error is only printed, and the row stays hidden.
	 */
	private void getChargCurrent() {
		try {
			HttpConnection.getChargCurrent(this, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					MyLog.d(TAG, "getChargCurrent onSuccess: " + result);
					try {
						JSONObject jo = new JSONObject(result);
						chargval = jo.getInt("chargval");
						initChargCurrent(chargval);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getChargCurrent onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverse lookup of the slider position for chargval. For example, 700 finds position 7. The
	 * row is shown only on an exact match, so a value such as 705 leaves it hidden and the slider
	 * unmoved.
	 */
	private void initChargCurrent(final int chargval) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int progress = 0;
				boolean find = false;
				for (Map.Entry<Integer, Integer> entry : currents.entrySet()) {
					// The Integer value is unboxed, so this is a numeric compare.
					if (entry.getValue() == chargval) {
						progress = entry.getKey();
						find = true;
						break;
					}
				}

				if (find) {
					findViewById(R.id.current_layout).setVisibility(View.VISIBLE);
					currentView.setText(getString(R.string.setting_current_setting) + ": " + chargval + "mA");
					currentSeekbar.setProgress(progress);
				}
			}
		});
	}

	/**
	 * A status other than 0, or a reply that cannot be parsed, shows the failure toast. The caller
	 * has already updated chargval, so the slider keeps the new value either way.
	 */
	private void storeChargCurrent(final int chargvar) {
		try {
			HttpConnection.setChargCurrent( 
					this, chargvar, 
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							MyLog.d(TAG, "setChargCurrent onStart");
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							MyLog.d(TAG, "setChargCurrent onSuccess");
							String result = new String(responseBody);
							try {
								JSONObject jo = new JSONObject(result);
								int result2 = jo.getInt("status");
								if (result2 != 0) {
									AndroidUtils.showCenterToast(SettingActivity.this, R.string.current_setting_fail);
								}
							} catch (Exception e) {
								e.printStackTrace();
								AndroidUtils.showCenterToast(SettingActivity.this, R.string.current_setting_fail);
							}
						}

						@Override
						public void onFinish() {
							MyLog.d(TAG, "setChargCurrent onFinish");
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							MyLog.d(TAG, "setChargCurrent onFailure, statusCode:" + statusCode + " " + error.getMessage());
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getAutoPowerOffTime() {
		try {
			HttpConnection.getAutoPowerOffTime(
					this, 
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String result = new String(responseBody);
							MyLog.d(TAG, "getAutoPowerOffTime onSuccess >> " + result);
							try {
								JSONObject jo = new JSONObject(result);
								int status = jo.getInt("status");
								if (status == 0) {
									// The power-off value is read only from a status 0 reply,
									// under the AutoPowerOffTime key.
									autoPowerOffTime = jo.getInt("AutoPowerOffTime");
									initAutoPowerOffTime(autoPowerOffTime);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							MyLog.d(TAG, "getAutoPowerOffTime onFailure, statusCode:" + statusCode + " " + error.getMessage());
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the power row and sets the slider position straight to the time value; SeekBar clamps
	 * a value above the bar's maximum.
	 */
	private void initAutoPowerOffTime(final int time) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.power_layout).setVisibility(View.VISIBLE);
				powerView.setText(getString(R.string.setting_power_setting) + ": " + 
						(time == 0 ? getString(R.string.setting_power_not_turn_off) : time));
				powerSeekbar.setProgress(time);
			}
		});
	}

	/**
	 * Same reply handling as storeChargCurrent: a status other than 0 or an unparsable body shows
	 * the power failure toast, while autoPowerOffTime already holds the new value.
	 */
	private void storeAutoPowerOffTime(int time) {
		try {
			HttpConnection.setAutoPowerOffTime(
					this, time, 
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							MyLog.d(TAG, "setAutoPowerOffTime onSuccess");
							String result = new String(responseBody);
							try {
								JSONObject jo = new JSONObject(result);
								int result2 = jo.getInt("status");
								if (result2 != 0) {
									AndroidUtils.showCenterToast(SettingActivity.this, R.string.power_setting_fail);
								}
							} catch (Exception e) {
								e.printStackTrace();
								AndroidUtils.showCenterToast(SettingActivity.this, R.string.power_setting_fail);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							MyLog.d(TAG, "setAutoPowerOffTime onFailure, statusCode:" + statusCode + " " + error.getMessage());
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog that onFinish hides after success or failure, and sets changeWifi so
	 * a later Wi-Fi state broadcast can also report success. A status 0 reply opens the success
	 * dialog; any other status shows modify_fail.
	 */
	private void storeWifiKeyAndSsid(String newSsid, String userKey, String wifiKey, String secMode) {
		showProgressDialog(getString(R.string.setting_modifying));
		changeWifi = true;
		MyLog.d(TAG, "storeWifiKeyAndSsid newSsid = " + newSsid + "   secMode = " + secMode);
		try {
			HttpConnection.setSsidAndWifiKey(this, newSsid, userKey, wifiKey, secMode, 
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String result = new String(responseBody);
							MyLog.d(TAG, "setWifiKeyAndSsid onSuccess >>> " + result);
							try {
								JSONObject jo = new JSONObject(result);
								int status = jo.getInt("status");
								if (status == 0) {
									showSuccessTip();
								} else {
									AndroidUtils.showCenterToast(getApplicationContext(), R.string.modify_fail);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							MyLog.d(TAG, "setSsid onFailure, statusCode:" + statusCode + " " + error.getMessage());
						}
						
						@Override
						public void onFinish() {
							MyLog.d(TAG, "setWifiKeyAndSsid onFinish");
							hideProgressDialog();
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new dialog only when none is showing. Both buttons close this screen, and confirm
	 * also closes OtherMoreActivity when its static INSTANCE is set.
	 */
	private void showSuccessTip() {
		if (tipDialog == null || !tipDialog.isShowing()) {
			tipDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.message)
			.setMessage(R.string.setting_ssid_success_message)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					if (OtherMoreActivity.INSTANCE != null)
						OtherMoreActivity.INSTANCE.finish();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).create();
			tipDialog.show();
		}
	}

	/**
	 * Confirm starts the power-off; cancel sets the close switch back off.
	 */
	private void showTurnOffDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.message)
		.setMessage(R.string.setting_message_close_confirm)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				processTurnOffPower();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				closeSwitch.setChecked(false);
			}
		});

		dialog.show();
	}

	/**
	 * Sends the power-off request and, without waiting for its reply, hides the progress dialog,
	 * closes the screens and exits the app after 2500 ms. The reply itself is only logged.
	 */
	private void processTurnOffPower() {
		showProgressDialog(getString(R.string.please_wait));
		turnOffPower();

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				finish();
				if (OtherMoreActivity.INSTANCE != null)
					OtherMoreActivity.INSTANCE.finish();

				ActivityManager.exitApp();
			}
		}, 2500);
	}

	private void turnOffPower() {
		try {
			HttpConnection.turnOffPower(
					this, 
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String result = new String(responseBody);
							MyLog.d(TAG, "turnOffPower onSuccess >> " + result);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							MyLog.d(TAG, "turnOffPower onFailure, statusCode:" + statusCode + " " + error.getMessage());
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getNasStatus() {
		try {
			// The reply's status is passed straight to initNas, whatever its value.
			HttpConnection.getNasStatus(this, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					MyLog.d(TAG, "getNasStatus onSuccess >> " + result);
					try {
						JSONObject jo = new JSONObject(result);
						int status = jo.getInt("status");
						initNas(status);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getNasStatus onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped on devices without NAS, where the switch was never set from the device.
	 */
	private void storeNasStatus() {
		if (MyMainActivity.getGlobalConfig().isNas()) {
			boolean status = nasSwitch.isChecked();
			if (status != nasStatus) {
				operationNAS(status);
				nasStatus = status;
			}
		}
	}

	private void operationNAS(boolean status) {
		try {
			HttpConnection.operationNAS(this, status, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					MyLog.d(TAG, "operationNAS onSuccess");
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "operationNAS onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initNas(final int status) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				View view = findViewById(R.id.nas_layout);
				view.setVisibility(View.VISIBLE);
				// Status 1 means on, and any other value means off. nasStatus is set before the
				// switch so that storeNasStatus sees no difference unless the user toggles it.
				nasStatus = (status == 1);
				nasSwitch.setChecked(nasStatus);
			}
		});
	}

	/**
	 * Listens for the system's network state change action; onDestroy unregisters this receiver.
	 */
	private void registerReceiver() {
		wifiReceiver = new WifiReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.STATE_CHANGE");
		registerReceiver(wifiReceiver, filter);
	}

	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored until a SSID/key write has been sent. After that, each such broadcast calls
			// showSuccessTip, which opens a dialog only if none is showing.
			if (!"android.net.wifi.STATE_CHANGE".equals(intent.getAction()) || !changeWifi)
				return;

			showSuccessTip();
		}
	};
	
	/**
	 * Plain holder; its fields stay null until the device queries fill them.
	 */
	class WifiInfo {

		String ssid;
		String wifiKey;
		String secMode;
	}
}
