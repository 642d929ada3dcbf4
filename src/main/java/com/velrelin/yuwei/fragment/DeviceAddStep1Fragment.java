/*
 * Shows the first step of adding a device: a status line telling whether the wireless link is up,
 * and a next button that stays dimmed and unclickable until it is. onCreateView binds to the SH
 * service, registers with EventBus and wires the views. When the global config reports no wireless
 * connection, a Handler re-reads that flag every second and redraws the status once it turns true.
 * Service-backed requests need the login user cached in onSHServiceConnected and return early
 * until then. onDestroyView undoes the setup: it cancels pending checks, unbinds the service and
 * unregisters from EventBus.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.DB.sp.LoginSp;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.DeviceAddActivity;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.DeviceEvent;
import com.velrelin.yuwei.shservice.event.GatewayEvent;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.shservice.support.SHServiceConnector;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class DeviceAddStep1Fragment extends Fragment {
	private final static String TAG = DeviceAddStep1Fragment.class.getSimpleName();
	/**
	 * Message code for the repeating connection check handled by mHandler.
	 */
	private final static int CHECK_DIVICE_CONNECT_STATUS = 0x1;
	protected DeviceAddActivity mActivity;
	private View mRootView;
	/**
	 * Delay in milliseconds between two connection checks.
	 */
	private final int CHECK_DIFF_TIME = 1000;

	private TextView tvDeviceAddNext = null;
	private TextView tvDeviceLightStatusHelp = null;
	private TextView tvDeviceConnectStatus = null;
	/**
	 * Stays null until onSHServiceConnected fills it, as does userEntity below.
	 */
	private SHService imService;
	private UserEntity userEntity = null;

	public DeviceAddStep1Fragment() {
	}

	/**
	 * The context argument is ignored; when the framework recreates a fragment it uses the
	 * no-argument constructor.
	 */
	@SuppressLint("ValidFragment")
	public DeviceAddStep1Fragment(Context context) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		// The cast assumes the host is DeviceAddActivity; any other host throws ClassCastException
		// here.
		mActivity = (DeviceAddActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_device_add_step_1,
				container, false);

		shServiceConnector.connect(mActivity);

		// Paired with the unregister in onDestroyView; EventBus throws if the same subscriber
		// registers twice.
		EventBus.getDefault().register(this);
		init();
		return mRootView;
	}

	private void init() {
		tvDeviceAddNext = (TextView) mRootView
				.findViewById(R.id.tv_device_add_1_next);
		tvDeviceLightStatusHelp = (TextView) mRootView
				.findViewById(R.id.tv_device_light_status_help);
		tvDeviceConnectStatus = (TextView) mRootView
				.findViewById(R.id.tv_device_connect_status);

		tvDeviceAddNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.gotoNext();
			}
		});

		tvDeviceLightStatusHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "-tvDeviceLightStatusHelp-");
				// The tap sends this fixed address through doBindGatewayMac, which does nothing
				// until the service has connected and login info is cached.
				doBindGatewayMac("000c437672aa");
			}
		});

		// Must run after the click listener is set, because setOnClickListener makes a view
		// clickable again and would undo a disabled state. The poll starts only when not yet
		// connected and stops itself on success.
		setDeviceStatus(MyMainActivity.getGlobalConfig().connectedWireless);
		if (!MyMainActivity.getGlobalConfig().connectedWireless)
			mHandler.sendEmptyMessageDelayed(CHECK_DIVICE_CONNECT_STATUS, CHECK_DIFF_TIME);
	}

	/**
	 * Builds "label : value" and colours only the value: the theme colour T4 when connected, red
	 * otherwise.
	 */
	private void setDeviceStatus(boolean status) {
		String item_device_status = getString(R.string.item_device_state)
				+ " : ";
		String item_device_state_value = null;
		ForegroundColorSpan foregroundColorSpan = null;

		SpannableStringBuilder style = new SpannableStringBuilder();
		if (status) {
			item_device_state_value = getString(R.string.device_status_connected);
			foregroundColorSpan = new ForegroundColorSpan(getResources()
					.getColor(R.color.T4));
		} else {
			item_device_state_value = getString(R.string.device_status_disconnect);
			foregroundColorSpan = new ForegroundColorSpan(Color.RED);
		}
		style.append(item_device_status);
		style.append(item_device_state_value);
		// The span starts at the prefix length and ends at the full length. For example, a prefix
		// "State : " of 8 characters followed by a 9-character value colours characters 8 to 17.
		style.setSpan(foregroundColorSpan, item_device_status.length(),
				(item_device_status + item_device_state_value).length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tvDeviceConnectStatus.setText(style);

		// The next button's enabled state always follows the connection status.
		setEnabledView(tvDeviceAddNext, status);
	}

	/**
	 * Asks the device manager to mount a device by MAC for the logged-in peer, passing zero for
	 * both numeric arguments. It silently returns if the service or user is not ready.
	 */
	private void doSuitMount(String macAddr) {
		MyLog.d(TAG, "doSuitMount userEntity = " + userEntity);
        if (imService == null || userEntity == null) {
            return;
        }
        
        imService.getDeviceManager().reqSuitMount(userEntity.getPeerId(), 0, macAddr, 0);
	}

	private void doBindGatewayMac(String macAddr) {
		MyLog.d(TAG, "doBindGatewayMac userEntity = " + userEntity);
        if (imService == null || userEntity == null) {
            return;
        }
        
        imService.getGatewayManager().doSendMac(userEntity.getPeerId(), 0, macAddr);
	}

	/**
	 * A disabled view is drawn at 20% opacity and ignores taps.
	 */
	private void setEnabledView(View v, boolean enable) {
		MyLog.d(TAG, "isEnabled == " + enable);
		if (enable) {
			v.setAlpha(1.0f);
		} else {
			v.setAlpha(0.2f);

		}
		v.setClickable(enable);
	}

	@Subscribe
	public void onEventMainThread(DeviceEvent event) {
		MyLog.d(TAG, "event = " + event);
		switch (event.getEvent()) {
		default:
			break;
		}
	}
	
	@Subscribe
	public void onEventMainThread(GatewayEvent event) {
		MyLog.d(TAG, "event = " + event);
		switch (event.getEvent()) {
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Removing the pending check keeps the handler from touching views after they are
		// destroyed.
		if (mHandler.hasMessages(CHECK_DIVICE_CONNECT_STATUS)) {
			mHandler.removeMessages(CHECK_DIVICE_CONNECT_STATUS);
		}
		shServiceConnector.disconnect(mActivity);
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
		MyLog.i(TAG, "=======onDestroyView=======");
	}

	/**
	 * Asks the device for its Wi-Fi MAC over HTTP and reads the "MAC" key from the JSON reply. A
	 * missing key or a parse error leaves the value empty.
	 */
	private void getDeviceWifiMacAddress() {
		try {
			HttpConnection.getDeviceWifiMacAddress(getActivity(),
					new AsyncHttpResponseHandler() {
						String mac = "";

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String result = new String(responseBody);
							MyLog.d(TAG, "getMac onSuccess response :: "
									+ result);
							try {
								JSONObject jsonObject = new JSONObject(result);
								mac = jsonObject.optString("MAC", "");
							} catch (Exception e) {
								MyLog.e(TAG,
										"getMac Exception : " + e.getMessage());
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							MyLog.d(TAG,
									"getMac onFailure, statusCode:"
											+ statusCode + " "
											+ error.getMessage());
						}

						@Override
						public void onFinish() {
							// onFinish runs after success or failure, so it logs whatever was
							// parsed, then clears it.
							MyLog.d(TAG, "mac = " + mac);
							mac = "";
						}
					});
		} catch (Exception e) {
			// Catches errors thrown while starting the request, not those inside the callbacks.
			MyLog.e(TAG, "getMac connect Exception : " + e.getMessage());
		}
	}

	// Polls the wireless connection state until the device is connected
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case CHECK_DIVICE_CONNECT_STATUS: {
				MyLog.d(TAG, "connectedWireless = "
						+ MyMainActivity.getGlobalConfig().connectedWireless);
				// Once connected, the status is redrawn and no further check is scheduled;
				// otherwise the next check runs CHECK_DIFF_TIME later.
				if (MyMainActivity.getGlobalConfig().connectedWireless) {
					setDeviceStatus(MyMainActivity.getGlobalConfig().connectedWireless);
				} else {
					mHandler.sendEmptyMessageDelayed(
							CHECK_DIVICE_CONNECT_STATUS, CHECK_DIFF_TIME);
				}
			}
				break;
			default:
				break;
			}
		};
	};

	private SHServiceConnector shServiceConnector = new SHServiceConnector() {

		@Override
		public void onServiceDisconnected() {
			MyLog.d(TAG, "onServiceDisconnected");
		}

		@Override
		public void onSHServiceConnected() {
			MyLog.d(TAG, "onSHServiceConnected");
			// The service and the cached login user are what doSuitMount and doBindGatewayMac need
			// before they send anything.
			imService = shServiceConnector.getIMService();
			if (imService != null) {
				userEntity = imService.getLoginManager().getLoginInfo();
				MyLog.d(TAG, "getDeviceManager = "
						+ imService.getDeviceManager());

				SHLoginManager loginManager = imService.getLoginManager();
				LoginSp loginSp = imService.getLoginSp();
				MyLog.d(TAG, "loginManager:" + loginManager + "     loginSp::"
						+ loginSp.getLoginIdentity());
			}
		}
	};
}
