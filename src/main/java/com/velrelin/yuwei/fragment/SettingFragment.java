/*
 * Builds the settings screen: onCreateView inflates the layout, registers with EventBus and has
 * init wire every row to one shared click listener, and onDestroyView unregisters. Each onResume
 * refreshes the bridged Wi-Fi label from the global config and the account label from the login
 * managers. The device-setting and Wi-Fi rows open their screens only while the global config
 * reports a wireless connection; otherwise an alert dialog says the device is unavailable. The
 * login row is hidden in init, but its click branch still chooses between the login and
 * personal-center screens.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AboutActivity;
import com.velrelin.yuwei.activity.BridgingWifiActivity;
import com.velrelin.yuwei.activity.CommonProblemActivity;
import com.velrelin.yuwei.activity.IntentBuilder;
import com.velrelin.yuwei.activity.LoginActivity;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.PersonalCenterActivity;
import com.velrelin.yuwei.activity.SettingActivity;
import com.velrelin.yuwei.dialog.AlertDialog;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.event.DeviceEvent;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingFragment extends SupportFragment {
	private static final String TAG = SettingFragment.class.getSimpleName();
	private RelativeLayout rlSettingDeviceSetting = null;
	private RelativeLayout rlSettingConnect = null;
	private RelativeLayout rlSettingLogin = null;
	private RelativeLayout rlSettingCommonProblem = null;
	private RelativeLayout rlSettingAboutUs = null;
	private TextView tvConnectWifi = null;
	private TextView tvLoginAccount = null;
	private View mRootView;
	protected Activity mActivity;

	/**
	 * The switch has only a default branch, so every message ends after the base handling.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unused")
			int what = msg.what;
			switch (what) {

			default:
				break;
			}
		}
	};

	public SettingFragment() {
	}

	/**
	 * The context argument is ignored; like the no-argument constructor it leaves every field for
	 * onCreateView to fill.
	 */
	@SuppressLint("ValidFragment")
	public SettingFragment(Context context) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		// The click listener and showMessage use mActivity, so they depend on onCreateView having
		// run first.
		mActivity = getActivity();
		mRootView = inflater.inflate(R.layout.fragment_setting, container,
				false);
		// Paired with the unregister in onDestroyView, so the fragment receives events only while
		// its view exists.
		EventBus.getDefault().register(this);
		// init looks up all its views in mRootView, so it must follow the inflation above.
		init();
		return mRootView;

	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
		// Runs on every resume, so both labels show the global state at the moment the fragment
		// returns to the foreground.
		initData();
		// 检查是否登录?
		if (isLogin()) {
			UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
			// isLogin has just confirmed that getLoginInfo is non-null, so getRealName can be
			// read; the info is fetched again rather than reused.
			tvLoginAccount.setText(userInfo.getRealName());
		} else {
			tvLoginAccount.setText(getString(R.string.personal_no_login));
		}

	}

	private void init() {
		rlSettingDeviceSetting = (RelativeLayout) mRootView
				.findViewById(R.id.rl_setting_device_setting);
		rlSettingConnect = (RelativeLayout) mRootView
				.findViewById(R.id.rl_setting_connect);

		rlSettingLogin = (RelativeLayout) mRootView
				.findViewById(R.id.rl_setting_login);
		rlSettingCommonProblem = (RelativeLayout) mRootView
				.findViewById(R.id.rl_setting_common_problem);
		rlSettingAboutUs = (RelativeLayout) mRootView
				.findViewById(R.id.rl_setting_about_us);
		tvConnectWifi = (TextView) mRootView.findViewById(R.id.tv_connect_wifi);
		tvLoginAccount = (TextView) mRootView
				.findViewById(R.id.tv_login_account);

		rlSettingDeviceSetting.setOnClickListener(onClickListener);
		rlSettingConnect.setOnClickListener(onClickListener);
		rlSettingLogin.setOnClickListener(onClickListener);
		rlSettingCommonProblem.setOnClickListener(onClickListener);
		rlSettingAboutUs.setOnClickListener(onClickListener);
		MyLog.d(TAG, "rlSettingLogin = ");
		// 隐藏登录入口
		rlSettingLogin.setVisibility(View.GONE);

	}

	private void initData() {
		// A null or empty bridgingSSID means no bridged network and the label shows internet_none;
		// otherwise the label shows the SSID itself.
		if (TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)) {
			tvConnectWifi.setText(R.string.internet_none);
		} else {
			MyLog.d(TAG, "bridgingSSID = "
					+ MyMainActivity.getGlobalConfig().bridgingSSID);
			tvConnectWifi.setText(MyMainActivity.getGlobalConfig().bridgingSSID);

		}
	}

	// 检查是否登录
	private boolean isLogin() {
		// userInfo is fetched only for the log line; the return expression queries getLoginInfo
		// again. A user counts as logged in only when the socket is connected and login info
		// exists, so stored info with a dropped socket reads as logged out.
		UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
		MyLog.d(TAG, "userInfo = " + userInfo);

		return SHSocketManager.instance().isSocketConnect()
				&& SHLoginManager.instance().getLoginInfo() != null;

	}

	/**
	 * One listener shared by all five rows, dispatching on the clicked view's id.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_setting_device_setting:
				// connectedWireless gates both device screens; when it is false the user gets a
				// dialog instead of navigation.
				if (MyMainActivity.getGlobalConfig().connectedWireless) {
					IntentBuilder.startActivity(mActivity,
							SettingActivity.class);
				} else {
					showMessage(getString(R.string.device_unavailable));
				}
				break;
			case R.id.rl_setting_connect:
				if (MyMainActivity.getGlobalConfig().connectedWireless) {
					IntentBuilder.startActivity(mActivity,
							BridgingWifiActivity.class);
				} else {
					showMessage(getString(R.string.device_unavailable));
				}

				break;
			case R.id.rl_setting_login:
				if (!isLogin()) {
					// 未登录，则跳转到登录页面
					IntentBuilder.startActivity(mActivity, LoginActivity.class);
				} else {
					IntentBuilder.startActivity(mActivity,
							PersonalCenterActivity.class);
				}
				break;
			case R.id.rl_setting_common_problem:
				IntentBuilder.startActivity(mActivity,
						CommonProblemActivity.class);
				break;
			case R.id.rl_setting_about_us:
				IntentBuilder.startActivity(mActivity, AboutActivity.class);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Builds a cancelable alert on mActivity with the message title and a single acknowledge
	 * button whose listener has an empty body.
	 */
	private void showMessage(String message) {
		new AlertDialog(mActivity).builder().setCancelable(true)
				.setTitle(getString(R.string.message)).setMsg(message)
				.setPositiveButton(getString(R.string.confirm_know),

				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				}).show();

	}

	@Subscribe
	public void onEventMainThread(final DeviceEvent event) {
		MyLog.d(TAG, "event = " + event);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After unregistering, DeviceEvent posts no longer reach this fragment.
		EventBus.getDefault().unregister(this);

		MyLog.d(TAG, "=======onDestroyView=======");

	}
}
