/*
 * Checks for and downloads app and firmware updates inside a dialog over a transparent activity.
 * Each onStart runs init, which shows the dialog and probes the internet on a worker thread. A
 * successful probe posts CHECK_UPGRADE, and onUpgrade starts the app version query and, when
 * allowed, the firmware query; a failed probe posts NETWORK_ERROR, and showWifiList steps through
 * the available networks using SsidModel and the two retry runnables. The version threads start
 * AppDownload or FirmwareDownload, whose listeners report progress, record the file and call
 * onDownloaded. Once every started download shows 100, the apk is handed to
 * AndroidUtils.installApk and cancelRunnable restores the stored network, copies the firmware over
 * SMB and asks the user to apply it. The isCancel flag is polled by the runnables, the copy loop
 * and the download listeners; handler carries all work from background threads onto the main
 * thread.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.dao.ProductInfoDao;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.ProductInfo;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.DownloadUtils;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.value.AppInfo;
import com.velrelin.yuwei.wifi.Wifi;
import com.velrelin.yuwei.wifi.WifiHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 升级界面
 * 
 * @Comments: 升级界面。
 * 
 */
public class UpgradeActivity extends Activity {
	/**
	 * Log tag; the int constants below are the Message.what codes that handler dispatches, each
	 * mapped to one UI reaction.
	 */
	static final String TAG = "UpgradeActivity";
	// 检查升级
	static final int CHECK_UPGRADE = 103;
	// 网络错误
	static final int NETWORK_ERROR = 102;
	// APP下载失败
	static final int APP_DOWNLOAD_FAIL = 104;
	// APP下载成功
	static final int APP_DOWNLOAD_SUCCESS = 105;
	// 固件下载失败
	static final int FIRMWARE_DOWNLOAD_FAIL = 106;
	// 固件下载成功
	static final int FIRMWARE_DOWNLOAD_SUCCESS = 107;
	// dialog view
	private View dialogView;
	// app升级
	private View appUupgradeView;
	// app版本
	private TextView appVersion;
	// app版本提示语
	private TextView appVersionTip;
	// 进度条
	private ProgressBar appProgressBar;
	// 进度值
	private TextView appProgresstext;
	// 固件upgrade view
	private View firmwareUupgradeView;
	// 固件版本
	private TextView firmwareVersion;
	// 固件版本提示语
	private TextView firmwareVersionTip;
	// 进度条
	private ProgressBar firmwareProgressbar;
	// 进度值
	private TextView firmwareProgresstext;
	// 取消升级
	private boolean isCancel;
	// 升级对话框
	private AlertDialog upgradeDialog;
	// Wifi model
	private SsidModel ssidModel;
	// Wifi list
	private ArrayList<Wifi> wifis;
	// 连接wifi
	private Wifi connectWifi;
	/**
	 * Built again each time showWifiList runs, over the same list object as wifis; updateAdapter
	 * notifies it after a network's state field changes.
	 */
	private WifiAdapter wifiAdapter;
	// Progress dialog
	private ProgressDialog progressDialog;
	// 是否下載app
	private boolean isDownloadApp;
	// 是否下載固件
	private boolean isDownloadFirmware;
	// positive button
	private Button positiveButton;

	/**
	 * Created during field initialisation on the main thread, so every message and posted Runnable
	 * here runs on the UI thread; background threads use it to reach views and dialogs.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// NETWORK_ERROR comes from a failed internet probe and starts the Wi-Fi fallback;
			// CHECK_UPGRADE comes from a successful probe and starts the version queries; the
			// other four codes only replace the tip text under the app or firmware section.
			switch (msg.what) {
			case NETWORK_ERROR:
				showWifiList();
				break;
			case CHECK_UPGRADE:
				onUpgrade();
				break;
			case APP_DOWNLOAD_FAIL:
				updateAppVersionTip(getString(R.string.upgrade_app_download_fail));
				break;
			case APP_DOWNLOAD_SUCCESS:
				updateAppVersionTip(getString(R.string.upgrade_app_download_success));
				break;
			case FIRMWARE_DOWNLOAD_FAIL:
				updateFirmwareVersionTip(getString(R.string.upgrade_firmware_download_fail));
				break;
			case FIRMWARE_DOWNLOAD_SUCCESS:
				updateFirmwareVersionTip(getString(R.string.upgrade_firmware_download_success));
				break;
			}
		}
	};
	// 自动链接
	private boolean autoConnection = true;
	// 链接网络
	private boolean connectNetwork = false;
	// 重试次数
	private int retryCount = 5;

	/**
	 * Auto-mode retry loop, scheduled by connectionNextWifi. While the chosen network is not
	 * connected, it asks for it again every 5 seconds. With retryCount starting at 5, checks one
	 * to four drop it to 4, 3, 2 and 1 and retry; the fifth failed check drops it to 0, and
	 * doConnect resets the count and moves on to the next network.
	 */
	private Runnable autoConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// The flags are read on each tick, so a tap in the list (autoConnection false) or a
			// cancel ends this loop at its next run without removing the callback.
			if (autoConnection && !isCancel) {
				boolean status = AndroidUtils.checkWifiConnect(getApplicationContext());
				if (!status) {
					retryCount--;
					if (retryCount > 0) {
						connectionWifi();
						MyLog.i(TAG, "connect >>> retryCount: " + retryCount);
						handler.postDelayed(this, 5000);
					} else {
						doConnect();
					}
				} else {
					// Wi-Fi being up is not enough: the internet probe decides. A failed probe
					// returns to showWifiList, which keeps the same SsidModel and so continues
					// from the next unvisited network.
					checkInternetConnection();
				}
			}
		}
	};

	/**
	 * Manual-mode loop, started by a tap in the list. It asks for the tapped network every 5
	 * seconds with no retry limit until Wi-Fi reports connected, then probes the internet.
	 */
	private Runnable selectConnectRunnable = new Runnable() {
		@Override
		public void run() {
			if (!autoConnection && !isCancel) {
				boolean status = AndroidUtils.checkWifiConnect(getApplicationContext());
				if (!status) {
					connectionWifi();
					MyLog.i(TAG, "selectConnect >>> connectNetworkId: ");
					handler.postDelayed(this, 5000);
				} else {
					checkInternetConnection();
				}
			}
		}
	};

	/**
	 * Forward-only cursor over the available networks. index only grows, so once next has returned
	 * every entry, connectionNextWifi stops trying; getCurrentWifi peeks at the entry that next
	 * would return.
	 */
	class SsidModel {
		private ArrayList<Wifi> wifis;

		private int index = 0;

		public SsidModel(ArrayList<Wifi> wifis) {
			this.wifis = wifis;
		}

		/**
		 * Returns the entry at index and advances. It returns null when all entries are used,
		 * which is how connectionNextWifi ends its recursion.
		 */
		public Wifi next() {
			Wifi wifi = null;
			if (hasNext()) {
				wifi = wifis.get(index);
				index++;
			}
			return wifi;
		}

		public boolean hasNext() {
			return wifis.size() > index;
		}

		public Wifi getCurrentWifi() {
			return wifis.size() > index ? wifis.get(index) : null;
		}

		public ArrayList<Wifi> getWifis() {
			return wifis;
		}

		/**
		 * Linear search by exact SSID; the first match wins and -1 means no match.
		 */
		public int getNetworkId(String ssid) {
			int networkId = -1;
			for (Wifi wifi : wifis) {
				if (wifi.ssid.equals(ssid)) {
					networkId = wifi.networkId;
					break;
				}
			}

			return networkId;
		}
	}

	/**
	 * Guard so that onOperationFirmare shows only one confirmation dialog at a time; either button
	 * of that dialog clears it.
	 */
	private boolean isFirmare = false;
	/**
	 * Posted when downloads complete and when the dialog is left through onBack. If the stored
	 * SSID is non-empty and differs from the current one, it asks WifiHelper to reconnect and
	 * checks again every 3 seconds. Otherwise it starts the firmware copy and re-enables the
	 * dialog's confirm button.
	 */
	private Runnable cancelRunnable = new Runnable() {
		@Override
		public void run() {
			String connectSsid = SharedPreferencesHelper.getCurrentSsid(UpgradeActivity.this);
			if (!connectSsid.equals("")
					&& !connectSsid.equals(WifiHelper.getInstance(UpgradeActivity.this).getCurrentSsid())) {
				WifiHelper.getInstance(UpgradeActivity.this).connectionWifi(connectSsid);
				handler.postDelayed(this, 3000);
			} else {
				// The SMB copy is blocking network I/O, so it runs on a new thread rather than on
				// the main thread where this Runnable executes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						checkFirmwareUpgrade();
					}
				}).start();

				if (positiveButton != null) {
					positiveButton.setEnabled(true);
				}
			}
		}
	};
	// 升级固件
	private boolean upgradeFirmware = true;

	/**
	 * Keeps the screen on and makes the activity window fully transparent, so only dialogs are
	 * visible. The dialog content is inflated once, so every later findViewById works on the same
	 * view tree. The upgradeFirmware extra (default true) decides whether onUpgrade also starts
	 * the firmware query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		wl.alpha = 0;
		window.setAttributes(wl);

		dialogView = LayoutInflater.from(this).inflate(R.layout.upgrade, null);
		upgradeFirmware = getIntent().getBooleanExtra("upgradeFirmware", true);
	}

	/**
	 * Without Wi-Fi the user must confirm before going on; the confirm path matches the connected
	 * path, and cancel leaves through onBack.
	 */
	private void init() {
		boolean wifiConnectStatus = AndroidUtils.checkWifiConnect(this);
		if (wifiConnectStatus) {
			showDialog();
			checkInternetConnection();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.upgrade_wifi_warning_message);
			builder.setTitle(R.string.message);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDialog();
					checkInternetConnection();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onBack();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * init runs on every onStart, so coming back to the activity rebuilds the dialog; after one
	 * successful probe, checkInternetConnection returns at once because connectNetwork stays true.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		init();
	}

	/**
	 * Setting isCancel stops the retry runnables, the SMB copy loop and any download that polls
	 * the flag through its listener.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isCancel = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isCancel = true;
		hideDialog();
	}

	/**
	 * isCancel is set before cancelRunnable is posted. cancelRunnable does not read the flag, so
	 * the stored network is still restored, but checkFirmwareUpgrade then returns at once and no
	 * firmware prompt appears.
	 */
	private void onBack() {
		isCancel = true;
		handler.post(cancelRunnable);
		hideDialog();
		finish();
	}

	/**
	 * Reuses one ProgressDialog while it exists. The work is posted through handler so that the
	 * HTTP callbacks can call this method, and exceptions from show are only printed.
	 */
	public void showProgressDialog(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(UpgradeActivity.this);
					}
					progressDialog.setMessage(message);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Clears the field so that the next showProgressDialog builds a fresh dialog.
	 */
	public void hideProgressDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Changes the checking indicator 300 ms later on the main thread; the probe thread calls this
	 * method.
	 */
	private void updateCheckView(final int visibility) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				View checkingView = dialogView.findViewById(R.id.checking_view);
				checkingView.setVisibility(visibility);
			}
		}, 300);
	}

	/**
	 * Dismisses an earlier dialog first, because init can run again on a later onStart. Both
	 * buttons leave through onBack; cancel also clears the stored app info and deletes the
	 * downloaded firmware. The confirm button starts disabled and is enabled by cancelRunnable.
	 */
	private void showDialog() {
		if (upgradeDialog != null) {
			hideDialog();
		}

		try {
			upgradeDialog = new AlertDialog.Builder(this).setTitle(R.string.upgrade_check_update).setView(dialogView)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBack();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBack();
							SharedPreferencesHelper.clearAppInfo(UpgradeActivity.this);
							deleteFirmware();
							dialog.dismiss();
						}
					}).create();
			upgradeDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// getButton returns the button only after show has run, which is why this lookup follows
		// show.
		positiveButton = upgradeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setEnabled(false);
		}
	}

	private void hideDialog() {
		if (upgradeDialog != null) {
			try {
				upgradeDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Wi-Fi fallback. The network list comes from WifiHelper only once and is reused, so repeated
	 * network errors move on through the same SsidModel. A tap switches to manual mode: the
	 * previous pick gets state 0, the tapped one gets state 1, and selectConnectRunnable starts 3
	 * seconds later.
	 */
	private void showWifiList() {
		if (ssidModel == null) {
			ssidModel = new SsidModel(WifiHelper.getInstance(getApplicationContext()).getAvailableWifi());
		}

		ListView listView = (ListView) dialogView.findViewById(R.id.wifi_listview);
		listView.setVisibility(View.VISIBLE);
		wifis = ssidModel.getWifis();
		wifiAdapter = new WifiAdapter(UpgradeActivity.this, wifis);
		listView.setAdapter(wifiAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				autoConnection = false;
				if (connectWifi != null) {
					connectWifi.state = 0;
				}
				updateAdapter();
				connectWifi = wifis.get(position);
				connectWifi.state = 1;
				updateAdapter();
				handler.postDelayed(selectConnectRunnable, 3000);
			}
		});

		// Starts auto mode from the next unvisited network; does nothing once a tap has turned
		// autoConnection off.
		doConnect();
	}

	/**
	 * On the UI thread, writes connectWifi back at its own index and refreshes the adapter. The
	 * adapter holds the same ArrayList, so the refresh shows the new state.
	 */
	private void updateAdapter() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connectWifi != null && wifis != null) {
					int index = wifis.indexOf(connectWifi);
					if (index != -1) {
						wifis.set(index, connectWifi);
					}
					wifiAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Gives a new network a fresh budget of five checks before autoConnectRunnable counts down
	 * again.
	 */
	private void doConnect() {
		retryCount = 5;
		if (autoConnection) {
			connectionNextWifi();
		}
	}

	/**
	 * Recursively skips any network whose SSID equals the stored one and any that WifiHelper
	 * refuses to switch to. The first accepted one gets state 1 and is polled by
	 * autoConnectRunnable 3 seconds later. Each skipped network adds one level of recursion, and
	 * when SsidModel runs out nothing more is scheduled.
	 */
	private void connectionNextWifi() {
		MyLog.i(TAG, "connectionNextWifi>>>");
		Wifi wifi = ssidModel.next();
		if (wifi != null) {
			String ssid = SharedPreferencesHelper.getCurrentSsid(this);
			if (wifi.ssid.equals(ssid)) {
				connectionNextWifi();
			} else {
				if (connectWifi != null) {
					connectWifi.state = 0;
				}
				connectWifi = wifi;
				boolean status = connectionWifi();
				if (!status) {
					connectionNextWifi();
				} else {
					connectWifi.state = 1;
					updateAdapter();
					handler.postDelayed(autoConnectRunnable, 3000);
				}
			}
		}
	}

	/**
	 * Returns false when no network has been chosen; otherwise returns WifiHelper's result for the
	 * stored networkId.
	 */
	private boolean connectionWifi() {
		if (connectWifi == null) {
			return false;
		} else {
			return WifiHelper.getInstance(this).connectionWifi(connectWifi.networkId);
		}
	}

	/**
	 * Starts the apk download before binding the views. The progress callbacks post through
	 * handler, so they run after this main-thread Runnable has set appProgressBar. isDownloadApp
	 * tells onDownloaded to wait for the app bar.
	 */
	private void onUpgradeApp(final String url, final String versionName, final int versionCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppDownload download = new AppDownload(url, versionName, versionCode);
				download.download();

				appUupgradeView = dialogView.findViewById(R.id.app_upgrade_view);
				appVersion = (TextView) dialogView.findViewById(R.id.app_version);
				appVersionTip = (TextView) dialogView.findViewById(R.id.app_version_tip);
				appProgressBar = (ProgressBar) dialogView.findViewById(R.id.app_upgrade_progressbar);
				appProgresstext = (TextView) dialogView.findViewById(R.id.app_upgrade_progresstext);

				appUupgradeView.setVisibility(View.VISIBLE);

				updateAppVersion();
				isDownloadApp = true;
			}
		});
	}

	/**
	 * Finds and shows the tip view only on first use; later calls just replace the text.
	 */
	private void updateAppVersionTip(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (appVersionTip == null) {
					appVersionTip = (TextView) dialogView.findViewById(R.id.app_version_tip);
					appVersionTip.setVisibility(View.VISIBLE);
				}
				appVersionTip.setText(message);
			}
		});
	}

	private void updateAppVersion() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (appVersion == null) {
					appVersion = (TextView) dialogView.findViewById(R.id.app_version);
				}
				appVersion.setVisibility(View.VISIBLE);
				appVersion.setText(R.string.upgrade_download_apps);
			}
		});
	}

	/**
	 * Shows progress as given: 42 sets the bar to 42 and the text to "42%". onDownloaded treats
	 * exactly 100 as finished.
	 */
	private void updateAppProcess(final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				appProgressBar.setProgress(progress);
				appProgresstext.setText(progress + "%");
			}
		});
	}

	/**
	 * The view is found and made visible only on first use; later calls just set the same text
	 * again.
	 */
	private void updateFirmwareVersion() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (firmwareVersion == null) {
					firmwareVersion = (TextView) dialogView.findViewById(R.id.firmware_version);
					firmwareVersion.setVisibility(View.VISIBLE);
				}
				firmwareVersion.setText(R.string.upgrade_download_firmware);
			}
		});
	}

	private void updateFirmwareVersionTip(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (firmwareVersionTip == null) {
					firmwareVersionTip = (TextView) dialogView.findViewById(R.id.firmware_version_tip);
					firmwareVersionTip.setVisibility(View.VISIBLE);
				}
				firmwareVersionTip.setText(message);
			}
		});
	}

	/**
	 * Same order as onUpgradeApp: the download starts first, and the views are bound in this same
	 * main-thread pass, so the posted progress updates find them set.
	 */
	private void onUpgradeFirmware(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FirmwareDownload download = new FirmwareDownload(url);
				download.download();

				firmwareUupgradeView = dialogView.findViewById(R.id.firmware_upgrade_view);
				firmwareProgressbar = (ProgressBar) dialogView.findViewById(R.id.firmware_upgrade_progressbar);
				firmwareProgresstext = (TextView) dialogView.findViewById(R.id.firmware_upgrade_progresstext);

				firmwareUupgradeView.setVisibility(View.VISIBLE);

				updateFirmwareVersion();
				isDownloadFirmware = true;
			}
		});
	}

	private void updateFirmwareProcess(final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				firmwareProgressbar.setProgress(progress);
				firmwareProgresstext.setText(progress + "%");
			}
		});
	}

	/**
	 * Marks the connected network with state 2, which WifiAdapter shows with the success icon. It
	 * then runs the app query and, when the intent allowed it, the firmware query in parallel.
	 */
	private void onUpgrade() {
		MyLog.i(TAG, "====onUpgrade====");

		if (connectWifi != null) {
			connectWifi.state = 2;
			updateAdapter();
		}

		new UpgradeAppThread().start();
		if (upgradeFirmware) {
			new UpgradeFirmwareThread().start();
		}
	}

	/**
	 * Called whenever a download records its file, and proceeds only when every started download
	 * shows 100. Example: with both started, the app at 100 and firmware at 60, nothing happens;
	 * the later firmware call sees both at 100 and continues. Proceeding schedules cancelRunnable
	 * in 300 ms and tries to install the apk.
	 */
	private void onDownloaded() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean status = false;
				if (isDownloadFirmware && isDownloadApp) {
					if (firmwareProgressbar.getProgress() == 100 && appProgressBar.getProgress() == 100) {
						status = true;
					}
				} else if (isDownloadApp && appProgressBar.getProgress() == 100) {
					status = true;
				} else if (isDownloadFirmware && firmwareProgressbar.getProgress() == 100) {
					status = true;
				}

				if (status) {
					handler.postDelayed(cancelRunnable, 300);
					checkUpgrade();
				}
			}
		});
	}

	/**
	 * Installs only when checkAppUpgrade finds a stored apk that is newer than the running version
	 * and parses as a package; otherwise nothing happens.
	 */
	private void checkUpgrade() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				File appFile = checkAppUpgrade();
				if (appFile != null) {
					install(appFile);
				}
			}
		});
	}

	/**
	 * Copies the downloaded firmware to the remote update folder over SMB: the folder is deleted
	 * recursively and recreated, then the file is written in 64 KB chunks. A file already present
	 * at the target counts as copied without any write. Returns early when cancelled, when no path
	 * is stored, or when the local file is missing.
	 */
	private void checkFirmwareUpgrade() {
		if (isCancel) {
			return;
		}

		String firmwareUrl = getFirmware();
		if (firmwareUrl == null) {
			return;
		}

		File firmwareTemp = new File(firmwareUrl);
		if (firmwareTemp == null || !firmwareTemp.exists()) {
			return;
		}

		InputStream in = null;
		OutputStream out = null;

		boolean status = false;
		try {
			// 删除远程保存路径
			String path = GlobalConsts.Firmware.UPDATE_PATH;
			// Deleting the whole folder first means the new firmware is the only file left in it.
			deleteFile(SmbBuilder.getSmbFile(path));

			// 远程保存路径
			SmbFile destPlace = SmbBuilder.getSmbFile(path);
			if (!destPlace.exists()) {
				destPlace.mkdirs();
			}

			String fileName = StringUtils.getNameFromFilepath(firmwareUrl);
			String filePath = StringUtils.makePath(path, fileName);

			SmbFile smbFile = SmbBuilder.getSmbFile(filePath);
			if (smbFile.exists()) {
				status = true;
			} else {
				in = new BufferedInputStream(new FileInputStream(firmwareUrl));
				out = new BufferedOutputStream(new SmbFileOutputStream(smbFile));

				byte[] buffer = new byte[64 * 1024];
				int count;
				while ((count = in.read(buffer, 0, buffer.length)) != -1) {
					// Breaking here still lets status become true, but onOperationFirmare returns
					// at once while isCancel is set.
					if (isCancel) {
						break;
					}
					out.write(buffer, 0, count);
				}
				status = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Sits in finally after both streams are closed, so the prompt appears only once the
			// remote file is closed; an exception thrown before status is set skips the prompt.
			if (status) {
				onOperationFirmare();
			}
		}
	}

	/**
	 * isFirmare is set before the dialog is posted, so a second call before the user answers
	 * returns without another prompt. Confirm asks the device to apply the firmware; cancel
	 * deletes the local copy and its record.
	 */
	private void onOperationFirmare() {
		if (isFirmare || isCancel) {
			return;
		}
		isFirmare = true;

		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeActivity.this);
				builder.setMessage(R.string.upgrade_firmware_tip);
				builder.setTitle(R.string.message);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateFirmare();
						isFirmare = false;
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteFirmware();
						isFirmare = false;
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Sends the apply request through HttpConnection. onSuccess only parses the "status" field,
	 * and onFinish maps it to a message. A failed request, a body that is not JSON, or a missing
	 * field leaves status at 0, which falls to the default error toast. Statuses 1 and 2 also
	 * delete the local firmware, and 2 offers to close the activity.
	 */
	private void updateFirmare() {
		try {
			HttpConnection.upFirmware(this, new AsyncHttpResponseHandler() {
				int status = 0;

				@Override
				public void onStart() {
					super.onStart();
					showProgressDialog(getString(R.string.upgrade_firmware_start));
					MyLog.d(TAG, "upFirmWare onStart");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String result = new String(responseBody);
					MyLog.d(TAG, "upFirmWare onSuccess response" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						status = jsonObject.optInt("status", 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "upFirmWare onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}

				@Override
				public void onFinish() {
					switch (status) {
					case -3:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_check);
						break;
					case -2:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_package_error);
						break;
					case -1:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_package);
						break;
					case 1:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_version);
						deleteFirmware();
						break;
					case 2:
						deleteFirmware();
						onExit();
						break;
					default:
						AndroidUtils.showToast(UpgradeActivity.this, R.string.upgrade_firmware_message_error);
						break;
					}
					hideProgressDialog();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirm finishes the activity; cancel only closes this prompt and leaves the upgrade dialog
	 * as it is.
	 */
	private void onExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.upgrade_firmware_exit_tip);
		builder.setTitle(R.string.message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 删除已下载的固件及其记录
	private void deleteFirmware() {
		// Runs on the main thread. It reads the stored path for the current product type before
		// deleting that record, then deletes the file if present; the DAO is closed in finally
		// even when a step throws.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ProductInfo info = SharedPreferencesHelper.getCurrentProduct(getApplication());
				if (info != null && info.type != null) {
					ProductInfoDao infoDao = null;
					try {
						infoDao = new ProductInfoDao(getApplication());
						String url = infoDao.getUrl(info.type);
						infoDao.delete(info.type);
						if (url != null) {
							File firmwareTemp = new File(url);
							if (firmwareTemp.exists()) {
								firmwareTemp.delete();
							}
						}
						MyLog.i(TAG, "deleteFirmware >> success");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (infoDao != null) {
							infoDao.closeDb();
						}
					}
				}
			}
		});
	}

	// 递归删除远程文件
	private void deleteFile(SmbFile smbfile) {
		// Depth-first: children are deleted before their folder. Each call catches its own errors,
		// so a failing child is logged while its siblings and parent are still tried.
		try {
			if (smbfile != null && smbfile.exists()) {
				if (smbfile.isDirectory()) {
					for (SmbFile child : smbfile.listFiles()) {
						deleteFile(child);
					}
				}
				smbfile.delete();
			} else {
				MyLog.e(TAG, "DeleteFile: null parameter");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "DeleteFile Error >>> " + e.getMessage());
		}
	}

	// 取已下载固件的本地路径
	private String getFirmware() {
		// Returns null when no product is stored, its type is null, or the DAO lookup throws.
		String url = null;
		ProductInfo info = SharedPreferencesHelper.getCurrentProduct(getApplication());
		if (info != null && info.type != null) {
			ProductInfoDao infoDao = null;
			try {
				infoDao = new ProductInfoDao(getApplication());
				url = infoDao.getUrl(info.type);
				MyLog.i(TAG, "getFirmwareUrl >> url: " + url);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (infoDao != null) {
					infoDao.closeDb();
				}
			}
		}
		return url;
	}

	/**
	 * Fetches version JSON for "pad" or "phone", chosen by AndroidUtils.isTablet. The apk is
	 * downloaded only when the server versionCode is strictly greater than the installed one: 12
	 * against 11 downloads, while 11 against 11 shows the latest-version tip. Any network, parse
	 * or missing-field error shows the no-link tip, and the client is shut down in every case.
	 */
	class UpgradeAppThread extends Thread {
		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			try {
				StringBuilder builder = new StringBuilder();

				String device = AndroidUtils.isTablet(getApplicationContext()) ? "pad" : "phone";
				HttpGet httpGet = new HttpGet(GlobalConsts.Server.APK_URL + device);
				HttpResponse response = client.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				reader.close();

				JSONObject jsonObject = new JSONObject(builder.toString());
				int newVersionCode = jsonObject.getInt("versionCode");
				String newVersionName = jsonObject.getString("versionName");

				String apkUrl = jsonObject.getString("url");
				int oldVersionCode = AndroidUtils.getVersionCode(getApplicationContext());

				if (newVersionCode > oldVersionCode) {
					onUpgradeApp(apkUrl, newVersionName, newVersionCode);
				} else {
					updateAppVersion();
					updateAppVersionTip(getString(R.string.upgrade_app_last_version));
				}

			} catch (Exception e) {
				e.printStackTrace();

				updateAppVersion();
				updateAppVersionTip(getString(R.string.upgrade_app_not_link));
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Firmware download. download picks a folder on primary storage or on the first external card
	 * and removes any existing file with the target name, so FirmwareUpgradeThread fetches it
	 * again; the file name is the part of the URL after the last slash.
	 */
	class FirmwareDownload {
		private String mDownloadPath = "/download";

		private File destDir = null;
		private File destFile = null;
		private String downloadUrl = null;

		private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
			@Override
			public void downloading(int progress) {
				updateFirmwareProcess(progress);
			}

			@Override
			public void downloaded() {
				// The success message is sent and the path recorded only when the file really
				// exists.
				if (destFile.exists() && destFile.isFile()) {
					handler.sendEmptyMessage(FIRMWARE_DOWNLOAD_SUCCESS);
					updateFirmware(destFile.getPath());
				}
			}

			@Override
			public boolean isCancel() {
				return UpgradeActivity.this.isCancel;
			}
		};

		public FirmwareDownload(String downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		public void download() {
			// With no storage available, the method returns before starting the thread, so neither
			// a progress nor a fail message is sent.
			if (AndroidUtils.isSDCardReady()) {
				destDir = new File(Environment.getExternalStorageDirectory().getPath() + mDownloadPath);
				if (destDir.exists()) {
					File destFile = new File(destDir.getPath() + File.separator + getFileNameFromUrl());
					if (destFile.exists() && destFile.isFile()) {
						destFile.delete();
					}
				}
			} else {
				String[] extSDCards = AndroidUtils.getExtSDCardPaths();
				if (extSDCards == null || extSDCards.length <= 0) {
					return;
				}

				String path = extSDCards[0];
				destDir = new File(path + mDownloadPath);
				if (destDir.exists()) {
					File destFile = new File(destDir.getPath() + File.separator + getFileNameFromUrl());
					if (destFile.exists() && destFile.isFile()) {
						destFile.delete();
					}
				}
			}

			new FirmwareUpgradeThread().start();
		}

		/**
		 * For example, a URL ending in "/fw/pkg.bin" gives "pkg.bin", and a URL with no slash is
		 * used whole.
		 */
		private String getFileNameFromUrl() {
			int pos = downloadUrl.lastIndexOf('/');
			return pos != -1 ? downloadUrl.substring(pos + 1) : downloadUrl;
		}

		/**
		 * Stores the local path under the current product type, then calls onDownloaded.
		 * onDownloaded runs even if storing threw, since it checks only the progress bars.
		 */
		private void updateFirmware(final String filePath) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ProductInfo info = SharedPreferencesHelper.getCurrentProduct(getApplication());
					ProductInfoDao productInfoDao = null;
					try {
						productInfoDao = new ProductInfoDao(getApplication());
						String url = filePath;
						productInfoDao.storeUrl(info.type, url);
						MyLog.i(TAG, "storeUrl >> success");
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (productInfoDao != null) {
							productInfoDao.closeDb();
						}
					}

					onDownloaded();
				}
			});
		}

		/**
		 * If mkdirs fails, FIRMWARE_DOWNLOAD_FAIL is sent. If a file with the target name exists,
		 * it is recorded without downloading; otherwise DownloadUtils fetches it, and a thrown
		 * exception sends the fail message.
		 */
		class FirmwareUpgradeThread extends Thread {
			@Override
			public void run() {
				// destDir is null only when download did not set it; here it falls back to primary
				// storage if that is ready.
				if (destDir == null && AndroidUtils.isSDCardReady()) {
					destDir = new File(Environment.getExternalStorageDirectory().getPath() + mDownloadPath);
				}

				if (!destDir.exists()) {
					if (!destDir.mkdirs()) {
						handler.sendEmptyMessage(FIRMWARE_DOWNLOAD_FAIL);
						return;
					}
				}
				destFile = new File(destDir.getPath() + File.separator + getFileNameFromUrl());
				if (destFile.exists() && destFile.isFile()) {
					updateFirmware(destFile.getPath());
				} else {
					try {
						DownloadUtils.download(downloadUrl, destFile, false, downloadListener);
					} catch (Exception e) {
						handler.sendEmptyMessage(FIRMWARE_DOWNLOAD_FAIL);
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Same flow as FirmwareDownload, but the local file name is the whole URL-encoded URL, so
	 * slashes become %2F and the name stays a single path segment. The server's version is saved
	 * together with the path.
	 */
	class AppDownload {
		private String mDownloadPath = "/download";

		private File destDir = null;
		private File destFile = null;
		private String downloadUrl = null;
		private String versionName;
		private int versionCode;

		private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
			@Override
			public void downloading(int progress) {
				updateAppProcess(progress);
			}

			@Override
			public void downloaded() {
				// As in the firmware listener, the success message and storeAppInfo happen only
				// when the file exists.
				if (destFile.exists() && destFile.isFile()) {
					handler.sendEmptyMessage(APP_DOWNLOAD_SUCCESS);
					storeAppInfo(destFile);
				}
			}

			@Override
			public boolean isCancel() {
				return UpgradeActivity.this.isCancel;
			}
		};

		public AppDownload(String downloadUrl, String versionName, int versionCode) {
			this.downloadUrl = downloadUrl;
			this.versionName = versionName;
			this.versionCode = versionCode;
		}

		public void download() {
			if (AndroidUtils.isSDCardReady()) {
				destDir = new File(Environment.getExternalStorageDirectory().getPath() + mDownloadPath);
				if (destDir.exists()) {
					File destFile = new File(destDir.getPath() + File.separator + URLEncoder.encode(downloadUrl));
					if (destFile.exists() && destFile.isFile()) {
						destFile.delete();
					}
				}
			} else {
				String[] extSDCards = AndroidUtils.getExtSDCardPaths();
				if (extSDCards == null || extSDCards.length <= 0) {
					return;
				}

				String path = extSDCards[0];
				destDir = new File(path + mDownloadPath);
				if (destDir.exists()) {
					File destFile = new File(destDir.getPath() + File.separator + URLEncoder.encode(downloadUrl));
					if (destFile.exists() && destFile.isFile()) {
						destFile.delete();
					}
				}
			}

			new AppUpgradeThread().start();
		}

		/**
		 * Saves the path together with the server's versionCode and versionName so that
		 * checkAppUpgrade can compare them later, then calls onDownloaded.
		 */
		private void storeAppInfo(File destFile) {
			if (destFile != null) {
				AppInfo appInfo = new AppInfo();
				appInfo.url = destFile.getPath();
				appInfo.versionCode = versionCode;
				appInfo.versionName = versionName;

				SharedPreferencesHelper.storeAppInfo(getApplication(), appInfo);

				onDownloaded();
			}
		}

		/**
		 * Skips the download when the encoded file already exists and records it directly;
		 * otherwise a mkdirs failure or a download exception sends APP_DOWNLOAD_FAIL.
		 */
		class AppUpgradeThread extends Thread {
			@Override
			public void run() {
				if (destDir == null && AndroidUtils.isSDCardReady()) {
					destDir = new File(Environment.getExternalStorageDirectory().getPath() + mDownloadPath);
				}

				if (!destDir.exists()) {
					if (!destDir.mkdirs()) {
						handler.sendEmptyMessage(APP_DOWNLOAD_FAIL);
						return;
					}
				}
				destFile = new File(destDir.getPath() + File.separator + URLEncoder.encode(downloadUrl));
				if (destFile.exists() && destFile.isFile()) {
					storeAppInfo(destFile);
				} else {
					try {
						DownloadUtils.download(downloadUrl, destFile, false, downloadListener);
					} catch (Exception e) {
						handler.sendEmptyMessage(APP_DOWNLOAD_FAIL);
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Queries firmware info for the stored product type. A download starts only when the
	 * response's deviceType equals that type, so a missing or different deviceType shows the
	 * latest-version tip. Any error, including having no stored product, shows the no-link tip.
	 */
	class UpgradeFirmwareThread extends Thread {
		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			try {
				ProductInfo info;
				StringBuilder builder = new StringBuilder();

				info = SharedPreferencesHelper.getCurrentProduct(getApplication());
				HttpGet httpGet = new HttpGet(GlobalConsts.Server.FIRMWARE_URL + "&device=" + info.type);
				HttpResponse response = client.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				reader.close();

				JSONObject jsonObject = new JSONObject(builder.toString());
				String deviceType = jsonObject.optString("deviceType", null);
				String newVersionName = jsonObject.optString("versionName", "0.0.0");

				String firmwareUrl = jsonObject.getString("url");

				if (deviceType != null && deviceType.equals(info.type)) {
					onUpgradeFirmware(firmwareUrl);
				} else {
					updateFirmwareVersion();
					updateFirmwareVersionTip(getString(R.string.upgrade_firmware_last_version));
				}
			} catch (Exception e) {
				e.printStackTrace();

				updateFirmwareVersion();
				updateFirmwareVersionTip(getString(R.string.upgrade_firmware_no_link));
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}

	// 取apk文件
	private File checkAppUpgrade() {
		// Three conditions must all hold: saved info exists, its versionCode is above the
		// installed one (e.g. 12 against 11), and the file parses as a package.
		AppInfo appInfo = SharedPreferencesHelper.getAppInfo(getApplicationContext());
		int versionCode = AndroidUtils.getVersionCode(getApplicationContext());
		if (appInfo != null && versionCode < appInfo.versionCode && checkApkFile(appInfo.url)) {
			File file = new File(appInfo.url);
			if (file.exists() && file.isFile()) {
				return file;
			}
		}

		return null;
	}

	// 检查安装包是否正确
	private boolean checkApkFile(String apkFilePath) {
		// A path is accepted when PackageManager can read package info from the archive; a null
		// path, a null result or an exception gives false.
		boolean result = false;
		if (apkFilePath == null) {
			return false;
		} else {
			try {
				PackageInfo pInfo = getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
				if (pInfo != null) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// 安装
	private void install(File apkFile) {
		AndroidUtils.installApk(this, apkFile.getPath());
	}

	/**
	 * Shows the shared Wifi list, and each row follows its state: 1 shows the spinner and no icon,
	 * 0 the fail icon, 2 the success icon, and any other value neither icon.
	 */
	class WifiAdapter extends BaseAdapter {
		private ArrayList<Wifi> wifis = new ArrayList<Wifi>();
		private Context context;

		public WifiAdapter(Context context, ArrayList<Wifi> wifis) {
			this.context = context;
			this.wifis = wifis;
		}

		@Override
		public int getCount() {
			return wifis.size();
		}

		@Override
		public Object getItem(int position) {
			return wifis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their ItemHolder in the view tag, so the three lookups happen once
		 * per row view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.connect_wifi_item, null);
				holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			Wifi wifi = (Wifi) getItem(position);
			holder.load.setVisibility(wifi.state == 1 ? View.VISIBLE : View.GONE);
			holder.wifiText.setText(wifi.ssid);

			if (wifi.state == 0) {
				holder.wifiState.setVisibility(View.VISIBLE);
				holder.wifiState.setImageResource(R.drawable.connect_fail);
			} else if (wifi.state == 2) {
				holder.wifiState.setVisibility(View.VISIBLE);
				holder.wifiState.setImageResource(R.drawable.connect_success);
			} else {
				holder.wifiState.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ItemHolder {
			private ProgressBar load;
			private TextView wifiText;
			private ImageView wifiState;

			public ItemHolder(View view) {
				load = (ProgressBar) view.findViewById(R.id.wifi_loading);
				wifiText = (TextView) view.findViewById(R.id.wifi_text);
				wifiState = (ImageView) view.findViewById(R.id.wifi_state_view);
			}
		}
	}

	/**
	 * Probes INTERNET_URL on a new thread with a 3 second connect timeout, and only HTTP 200
	 * counts as online. Success sets connectNetwork and posts CHECK_UPGRADE, so later calls return
	 * at once; any other result posts NETWORK_ERROR after 1.5 seconds.
	 */
	private void checkInternetConnection() {
		if (connectNetwork) {
			return;
		}

		Thread p = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean status = false;
				HttpURLConnection urlConnection = null;
				try {
					URL url = new URL(GlobalConsts.Server.INTERNET_URL);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
					urlConnection.setRequestProperty("Content-type", "text/html; charset=utf-8");
					urlConnection.setConnectTimeout(3000);
					urlConnection.connect();
					if (urlConnection.getResponseCode() == 200) {
						status = true;
					}
				} catch (Exception e) {
					status = false;
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}

					// The result handling sits in finally, so each probe sends exactly one message
					// and hides the checking indicator whether or not the connection threw.
					if (status) {
						connectNetwork = true;
						handler.sendEmptyMessage(CHECK_UPGRADE);
					} else {
						connectNetwork = false;
						handler.sendEmptyMessageDelayed(NETWORK_ERROR, 1500);
					}

					updateCheckView(View.GONE);
				}
			}
		});
		p.start();
	}
}
