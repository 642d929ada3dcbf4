/*
 * Specialises the file home screen for a device reached over SMB: before the base view is built it
 * marks the fragment as SMB and sets global jCIFS properties, then finds two overlay pages, one
 * for an unavailable device and one for a missing SD card. Each resume reconnects if the SMB host
 * changed and runs checkDeviceState, which counts attempts in retryCount and, once the device is
 * ready, updates the overlays and fetches storage size over HTTP. Firmware events from EventBus
 * reset the counter and recheck, or update the overlays directly. A UDP broadcast routine can
 * learn the device IP and trigger initData through handler message 10.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.activity.service.ScanAllFileService;
import com.velrelin.yuwei.event.CustomizeEvent;
import com.velrelin.yuwei.event.FirmWareEvent;
import com.velrelin.yuwei.event.FlashSizeEvent;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.listener.OnFinishListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.wifi.GetBroadAddress;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jcifs.Config;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class SmbFileHomeFragment extends FileHomeFragment {
	private static final String TAG = SmbFileHomeFragment.class.getSimpleName();
	/**
	 * Incremented by sendBroadcast and never reset in this class; with the max of 2 and a <= test,
	 * at most three broadcast threads start per fragment instance.
	 */
	private int broadcastCount = 0;
	private static final int BROADCAST_RETRY_MAX_COUNT = 2;// 重新获取IP广播次数
	/**
	 * Attempts made by checkDeviceState in the current round; callers set it to 0 before starting
	 * a fresh round.
	 */
	private int retryCount = 0;
	private static final int RETRY_MAX_COUNT = 2;// 检查设备状态的重试次数
	private View deviceUnavailablePage = null;
	private View sdcardUnavailablePage = null;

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

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 10 is sent in this class only by sendBroadcast after a new device IP is
			// stored; it starts a fresh round and reconnects SMB through initData.
			if (msg.what == 10) {// 连接sd卡
				retryCount = 0;
				initData();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		// SMB mode and the jCIFS settings are applied before super.onCreateView, so they are
		// already in place while the base class builds its view.
		setSmb(true);
		initJcifsConfig();
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initUI();
		return view;
	}

	private void initJcifsConfig() {
		// jCIFS Config properties are static, so these values hold for every jCIFS connection in
		// the process: LM compatibility 2, no extended security, DFS off, a list count of 100, and
		// names resolved by DNS before WINS.
		Config.setProperty("jcifs.smb.lmCompatibility", "2");
		Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
		Config.setProperty("jcifs.util.loglevel", "0");
		Config.setProperty("jcifs.resolveOrder", "DNS,WINS");
		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
		Config.setProperty("jcifs.smb.client.listCount", "100");
	}

	private void initUI() {
		deviceUnavailablePage = getViewById(R.id.device_unavailable_page);
		sdcardUnavailablePage = getViewById(R.id.sdcard_unavailable_page);
	}

	@Override
	public void onDestroyView() {
		// The scanning service is stopped before the base teardown runs.
		ScanAllFileService.stopService(mActivity);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume---->2");
		// The host is brought up to date first, so the state check runs against the current
		// address.
		resetSmbConnect();
        checkDeviceState();
	}

	@Override
	public void initData() {
		MyLog.v(TAG, "initData => ");
        // Opens an SMB connection to the configured host and port with fixed credentials on every
        // call, unlike resetSmbConnect, which connects only when the host differs.
        SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
	}

	@Subscribe
	public void onEventMainThread(CustomizeEvent event) {
		if (event != null) {
			updateCustomize(event.name);
		}

	}

	@Subscribe
	public void onEventMainThread(FirmWareEvent event) {
		if (event.getEvent() == FirmWareEvent.Event.IS_LOADED_TF_CARD) {
			// Visibility 0 equals View.VISIBLE, so sdViewShow is true while the missing-card
			// overlay is shown.
			boolean sdViewShow = sdcardUnavailablePage.getVisibility() == 0 ? true : false;
			// Overlay shown and a card now loaded starts a fresh check round; overlay hidden and
			// the card now missing shows the overlay and posts zero sizes. The other two
			// combinations change nothing.
			if (sdViewShow) {
                if (event.isLoadedTfcark()) {
                    retryCount = 0;
                    checkDeviceState();
                }
			} else {
                if (!event.isLoadedTfcark()) {
                    updateStatePage();
                    EventBus.getDefault().post(new FlashSizeEvent(0, 0));
                }
			}
		} else if (event.getEvent() == FirmWareEvent.Event.WIFI_DISCONNECT) {
			updateStatePage();
        } else if (event.getEvent() == FirmWareEvent.Event.WIFI_CONNECTED) {
			// The check runs 500 ms after Wi-Fi comes up, then starts a fresh round.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					MyLog.d(TAG, "-WIFI_CONNECTED-");
					retryCount = 0;
					checkDeviceState();
				}
			}, 500);
		}
	}

	@Override
	public void resetSmbConnect() {
		// Connects only when SmbBuilder's host differs from GlobalConsts.HOSTNAME, for example
		// after initIP has stored a new device address.
		if (!SmbBuilder.HOSTNAME.equals(GlobalConsts.HOSTNAME)) {
            SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
		}
	}

	@Override
	public void updateTabView() {

	}

	/**
	 * retryCount is incremented before the test, so with RETRY_MAX_COUNT 2 a round makes at most
	 * two attempts: counts 1 and 2 proceed, count 3 only refreshes the overlays. On success the
	 * counter resets; otherwise checkProductInfo is asked to refresh product data, and its finish
	 * callback re-enters this method, which forms the retry loop.
	 */
	private void checkDeviceState() {
		MyLog.d(TAG, "checkDeviceState retryCount = " + retryCount);
		retryCount++;
		if (retryCount > RETRY_MAX_COUNT) {
			updateStatePage();
		} else {
			MyLog.d(TAG, "connectedWireless =======>>> " + MyMainActivity.getGlobalConfig().connectedWireless + "  sn = " + MyMainActivity
					.getGlobalConfig().sn);
			// The device is ready only when a wireless connection exists and the stored
			// preferences accept the current serial number.
			if (MyMainActivity.getGlobalConfig().connectedWireless && SharedPreferencesHelper.snIsValid(mActivity, MyMainActivity.getGlobalConfig().sn)) {
				MyLog.d(TAG, "connectedWireless == " + MyMainActivity.getGlobalConfig().connectedWireless + " loadedTfcard = " + MyMainActivity.getGlobalConfig().loadedTfcard);
				retryCount = 0;
                updateStatePage();
				// Size is fetched only with a TF card present; without one, updateStatePage has
				// already shown the card overlay.
				if (MyMainActivity.getGlobalConfig().loadedTfcard) {// 有tf卡
                    getSpace();// 更新空间信息
                }
			} else {
				MyMainActivity.FILE_LIST.checkProductInfo(new OnFinishListener() {
					@Override
					public boolean onFinish(String... params) {
                        checkDeviceState();
						return false;
					}
				});
			}
		}
	}

	/**
	 * Looks the view up here if initUI has not set it yet; the same applies to the SD card page
	 * below.
	 */
	private void updateDeviceUnavailablePage(boolean show) {
		if (deviceUnavailablePage == null)
			deviceUnavailablePage = getViewById(R.id.device_unavailable_page);
		deviceUnavailablePage.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateSdcardUnavailablePage(boolean show) {
		if (sdcardUnavailablePage == null)
			sdcardUnavailablePage = getViewById(R.id.sdcard_unavailable_page);
		sdcardUnavailablePage.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Connected with a card shows neither overlay, connected without a card shows only the SD card
	 * page, and not connected shows only the device page.
	 */
	private void updateStatePage() {
		if (MyMainActivity.getGlobalConfig().connectedWireless) {
			updateDeviceUnavailablePage(false);
			if (MyMainActivity.getGlobalConfig().loadedTfcard) {
				updateSdcardUnavailablePage(!MyMainActivity.getGlobalConfig().loadedTfcard);
			} else {
				updateSdcardUnavailablePage(true);
			}
		} else {
			updateDeviceUnavailablePage(true);
			updateSdcardUnavailablePage(false);
		}
	}

	/**
	 * Requests the device's storage size over HTTP; the JSON reply's totalSize and usedSize are
	 * multiplied by 1024, then passed to updateWirelessFlashSize and posted as a FlashSizeEvent
	 * for other listeners.
	 */
	private void getSpace() {

		try {
			HttpConnection.getFlashSize(mActivity,
					new AsyncHttpResponseHandler() {


						// 当http请求成功时回调, 返回整个服务器的响应
						@SuppressLint("UseValueOf")
						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							String result = new String(responseBody);
							MyLog.d(TAG, "onSuccess response" + result);
							try {
								JSONObject jsonObject = new JSONObject(result);
								long totalSpace = 0;
								long usedSpace = 0;

								long totalSpaceText = jsonObject.getLong("totalSize");

								long usedSpaceText = jsonObject.getLong("usedSize");

								// 无效数据
								if (usedSpaceText > totalSpaceText) {
									totalSpaceText = 0;
									usedSpaceText = 0;
								}
								totalSpace = (long) (totalSpaceText * 1024);
								usedSpace = (long) (usedSpaceText * 1024);
								updateWirelessFlashSize(totalSpace, usedSpace);
								EventBus.getDefault().post(new FlashSizeEvent(totalSpace, usedSpace));
							} catch (Exception e) {
								e.printStackTrace();
								updateWirelessFlashSize(0, 0);
								EventBus.getDefault().post(new FlashSizeEvent(0, 0));
							}

						}

						// 当http请求失败时回调, 返回服务器响应的错误信息: statusCode
						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable error) {
							// A failed request only logs; no size is updated or posted.
							MyLog.d(TAG, "onFailure, statusCode:"
									+ statusCode + " " + error.getMessage());
						}
					});
		} catch (Exception e1) {
			MyLog.d(TAG, "getFlashSize Exception : " + e1.getMessage());
		}
	}

	@Override
	public void setWorkMode(int oldDevMode) {
		// A fresh check round starts only when the global work mode differs from the mode passed
		// in.
		boolean modeChanged = MyMainActivity.getGlobalConfig().workMode != oldDevMode;
		if (modeChanged) {
            retryCount = 0;
            checkDeviceState();
        }
	}

	/**
	 * 用UDP发出的广播包，广播到局域网，然后由设备回应其IP。
	 */
	private void sendBroadcast() {
		MyLog.d(TAG, ">>>>>>>>>>> sendBroadcast >>>>>>>>>>>>> ");
		if (broadcastCount <= BROADCAST_RETRY_MAX_COUNT) {
			broadcastCount++;
			new Thread(new Runnable() {
				public void run() {
					String sourceIP = null;// 广播到局域网时，回应的IP地址
					DatagramSocket serverSocket = null;

					String targetIP = null;
					boolean Broadcast = false;// 广播是否成功
					targetIP = GetBroadAddress.getBroadAddress(mActivity);
					MyLog.i(TAG, "targetIP: " + targetIP);
					try {
						// Binds local port 9999 for both sending and receiving; if the bind fails
						// or no reply arrives within 5000 ms, the exception is caught and this
						// attempt ends without a new IP.
						serverSocket = new DatagramSocket(9999);// 用来接收广播数据
						serverSocket.setSoTimeout(5000);
						String strRequest = "www.mobilecloud.com";
						DatagramPacket requestPacket = new DatagramPacket(
								strRequest.getBytes(),strRequest.length(),
								InetAddress.getByName(targetIP), 9083);
						// 发送广播包
						serverSocket.send(requestPacket);

						// 接收回应数据
						byte[] responseData = new byte[1024];
						DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length);
						serverSocket.receive(responsePacket);
						String strResponse = new String(responseData, 0, responsePacket.getLength());
						MyLog.i(TAG, strResponse);
						if (strResponse != null) {
							// A reply of the form tag&ip is accepted only when the tag equals the
							// request string; a reply without an ampersand, or with another tag,
							// is ignored.
							String[] dataArry = strResponse.split("&");
							if (dataArry.length >= 2 && dataArry[0].equals("www.mobilecloud.com")) {// 正确的返回
								sourceIP = dataArry[1];
								Broadcast = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (serverSocket != null) {
							serverSocket.close();
						}
						// Runs in finally so the socket is closed even after a timeout; the IP is
						// stored and message 10 sent only when the reply matched and passes
						// isValidIP.
						if (Broadcast && AndroidUtils.isValidIP(sourceIP)) {
							MyLog.i(TAG, "sourceIP: " + sourceIP);
							GlobalConsts.initIP(sourceIP);
							handler.sendEmptyMessage(10);
						}
					}

				}
			}).start();

		}

	}

}
