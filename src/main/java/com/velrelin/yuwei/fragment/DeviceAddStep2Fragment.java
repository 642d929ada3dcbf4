/*
 * Second step of adding a device: the user types a Wi-Fi name and password, or picks a network
 * from BridgingWifiActivity. Tapping the select text launches that screen with IS_SELECT set.
 * onActivityResult copies the returned SSID into the name field and moves focus to the password.
 * The next button only calls the activity's gotoNext; the fields are not read here.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.BridgingWifiActivity;
import com.velrelin.yuwei.activity.DeviceAddActivity;
import com.velrelin.yuwei.log.MyLog;

public class DeviceAddStep2Fragment extends Fragment {
	private final static String TAG = DeviceAddStep2Fragment.class.getSimpleName();
	protected DeviceAddActivity mActivity;
	private View mRootView;
	private Button btnDeviceAddNext = null;
	private TextView tvSelectWifi = null;
	private EditText edtWifiName = null;
	private EditText edtWifiPassword = null;

	public DeviceAddStep2Fragment() {
	}

	@SuppressLint("ValidFragment")
	public DeviceAddStep2Fragment(Context context) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		mActivity = (DeviceAddActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_device_add_step_2,
				container, false);
		init();
		return mRootView;
	}

	private void init() {
		tvSelectWifi = (TextView) mRootView.findViewById(R.id.tv_select_wifi);
		edtWifiName = (EditText) mRootView.findViewById(R.id.edt_wifi_name);
		edtWifiPassword = (EditText) mRootView
				.findViewById(R.id.edt_wifi_password);
		btnDeviceAddNext = (Button) mRootView
				.findViewById(R.id.btn_device_add_2_next);

		tvSelectWifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(DeviceAddStep2Fragment.this.mActivity, BridgingWifiActivity.class);
				mIntent.putExtra("IS_SELECT", true);
				// The request code 10001 is not checked in onActivityResult; only the result code
				// is.
				startActivityForResult(mIntent, 10001);
			}
		});

		btnDeviceAddNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.gotoNext();
			}
		});
		
		// Focus starts in the name field; a successful pick moves it on to the password.
		edtWifiName.requestFocus();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.i(TAG, "=======onDestroyView=======");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d(TAG, "resultCode = " + resultCode);
		// Expects the custom result code 10002 rather than RESULT_OK. Missing data or an empty
		// SSID leaves the name field unchanged.
		if (resultCode == 10002 && data != null) {
			String wifiSelected = data.getStringExtra("SELECT_WIFI_SSID");
			if (!TextUtils.isEmpty(wifiSelected)) {
				edtWifiName.setText(wifiSelected);
				edtWifiPassword.requestFocus();
			}
		}
	}

}
