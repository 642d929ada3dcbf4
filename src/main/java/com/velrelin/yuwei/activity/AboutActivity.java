/*
 * Shows the installed app and firmware versions and runs the online update flow for both. An app
 * check posts its result to mHandler, which compares version codes and can start ApkUpdateManager.
 * A firmware check, allowed only with a device connection and a bridged network, compares
 * three-part versions and can start FirmwareUpdateManager. From then on each stage arrives as an
 * UpgradeEvent on EventBus. onEventMainThread forwards it to mHandler, which chains download, SMB
 * copy to the device, an HTTP verify call and a countdown that closes the screen. The activity
 * stays registered on EventBus from setContentView until onDestroy so these events reach it.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.activity.service.ScanAllFileService;
import com.velrelin.yuwei.dialog.AlertDialog;
import com.velrelin.yuwei.dialog.UpgradeLoadingDialog;
import com.velrelin.yuwei.event.UpgradeEvent;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.io.FileService;
import com.velrelin.yuwei.io.SmbFileServiceImpl;
import com.velrelin.yuwei.listener.OnFileListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.update.ApkUpdateManager;
import com.velrelin.yuwei.update.FirmwareUpdateManager;
import com.velrelin.yuwei.update.RequestDataFromWeb;
import com.velrelin.yuwei.update.UpdateInfo;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.FileTools;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class AboutActivity extends CustomActivity {

	private static final String TAG = AboutActivity.class.getSimpleName();

	/**
	 * The what codes mHandler switches on: the first two carry an UpdateInfo, the fourth an
	 * UpgradeEvent, and UPGRADE_FIRMWARE_TIME carries nothing and re-sends itself once per second.
	 */
	private static final int REQUEST_APP_UPDATE_FINISH = 1;
	private static final int REQUEST_FIRMWARE_UPDATE_FINISH = 2;
	private static final int UPGRADE_FIRMWARE_TIME = 3;
	private static final int UPGRADE_FIRMWARE_PROGRESS = 4;

	/**
	 * Installed app version code, compared in showAppUpdateDialog with the server's parsed code.
	 */
	private int mCurrentVersionCode = 0;
	/**
	 * Cached check results; once set, later clicks on the same row reuse them for the life of the
	 * activity instead of asking the server again.
	 */
	private UpdateInfo appUpdateInfo = null;
	private UpdateInfo firmwareUpdateInfo = null;

	protected FileService fileService;
	/**
	 * Remote directory on the device where old firmware files are deleted and the new firmware.bin
	 * and firmware.md5 are copied.
	 */
	private String upgradePath = GlobalConsts.Firmware.UPDATE_PATH;
	private UpgradeLoadingDialog mUpgradeLoadingDialog = null;
	/**
	 * Files reported copied in the current run; reset in copyUpgradeFileToFirmware and checked for
	 * 2 in the copy listener.
	 */
	private int copyNum = 0;
	/**
	 * Seconds shown in the post-verify countdown; set back to 90 whenever verification succeeds.
	 */
	private int upgradeTime = 90;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_about, true);
		setToolbarTitle(R.string.about);

		// Registered before any update can start so every UpgradeEvent reaches onEventMainThread;
		// the matching unregister is in onDestroy.
		EventBus.getDefault().register(this);
		init();

		// The jcifs settings are applied before initSmbConnect so the connection it opens already
		// uses them; jcifs Config is static, so they hold for every SMB use in the process.
		initJcifsConfig();

		initSmbConnect();
	}

	private void initJcifsConfig() {
		Config.setProperty("jcifs.smb.lmCompatibility", "2");
		Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
		Config.setProperty("jcifs.util.loglevel", "0");
		Config.setProperty("jcifs.resolveOrder", "DNS,WINS");

		Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
		Config.setProperty("jcifs.smb.client.listCount", "100");
	}

	private void initSmbConnect() {
		// Opens the SMB link to the host and port from GlobalConsts, which later
		// SmbBuilder.getSmbFile and getRootPath calls rely on.
		SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
	}

	public void resetSmbConnect(){
		MyLog.d(TAG, "SmbBuilder.HOSTNAME = " + SmbBuilder.HOSTNAME + "/" + GlobalConsts.HOSTNAME);
		// Reconnects only when the host SmbBuilder last used differs from the current GlobalConsts
		// host, so an unchanged host keeps its existing connection.
		if(!SmbBuilder.HOSTNAME.equals(GlobalConsts.HOSTNAME)){
			SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
		}
	}
	private void init() {
		// The loading dialog is shared by the whole firmware flow; each stage only changes its
		// message, and it is dismissed on failure or when the countdown ends.
		mUpgradeLoadingDialog = UpgradeLoadingDialog.getInstance(this);
		mUpgradeLoadingDialog.setDoCancelable(true);
		fileService = new SmbFileServiceImpl();

		mCurrentVersionCode = AndroidUtils.getVersionCode(this);
		TextView tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
		TextView tvAppVersionRight = (TextView) findViewById(R.id.tv_app_version_right);
		tvAppVersion.setText(AndroidUtils.getVersion(this));
		tvAppVersionRight.setText(AndroidUtils.getVersion(this));

		TextView tvFirmwareVersion = (TextView) findViewById(R.id.tv_firmware_version_value);

		// The stored firmware version is shown only while the device is connected, e.g. a stored
		// "1.2.3" shows as "V1.2.3"; otherwise the field is cleared.
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			MyLog.d(TAG, "getFirmwareVersion = " + SharedPreferencesHelper.getFirmwareVersion(this));
			tvFirmwareVersion.setText("V" + SharedPreferencesHelper.getFirmwareVersion(this));
		}
		else{
			tvFirmwareVersion.setText("");
		}

		RelativeLayout rlCheckUpdate = (RelativeLayout) findViewById(R.id.rl_check_update);
		RelativeLayout rlFirmwareVersion = (RelativeLayout) findViewById(R.id.rl_firmware_version);
		rlCheckUpdate.setOnClickListener(onClickListener);
		rlFirmwareVersion.setOnClickListener(onClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without the device connection there is nothing to reconnect to or scan.
		if(!MyMainActivity.getGlobalConfig().connectedWireless){
			return;
		}

		resetSmbConnect();
		scanWireless();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 5);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void scanWireless() {
		// Stopping first keeps a single scan running; the receiver only logs the result code.
		ScanAllFileService.stopService(AboutActivity.this);
		ScanAllFileService.startService(AboutActivity.this, MyMainActivity.getGlobalConfig().sn,
				SmbBuilder.getRootPath(), new ScanFileReceiver(new Handler()));
	}

	/**
	 * Created on the main thread, so results from network callbacks and the copy thread are
	 * handled on the UI thread after passing through here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_APP_UPDATE_FINISH:
				appUpdateInfo = (UpdateInfo) msg.obj;

				if (appUpdateInfo != null) {
					showAppUpdateDialog();
				}

				break;
			case REQUEST_FIRMWARE_UPDATE_FINISH:
				firmwareUpdateInfo = (UpdateInfo) msg.obj;

				if (firmwareUpdateInfo != null) {
					showFirmwareUpdateDialog();
				}

				break;
			case UPGRADE_FIRMWARE_TIME:
				// Trace: verify success sets 90 and sends one tick; each tick shows the remaining
				// seconds and schedules another after 1000 ms, then decrements. After the tick
				// showing 1 the value is 0, so the next tick dismisses the dialog and closes the
				// screen, about 91 seconds after verification.
				if (upgradeTime == 0) {
					mUpgradeLoadingDialog.dismiss();
					finish();
				} else {
					mUpgradeLoadingDialog.setMsg("校验成功，正在升级，升级时间大概需要90秒，请不关机，升级成功后请重新连接(" + upgradeTime
							+ ")...");
					mHandler.sendEmptyMessageDelayed(UPGRADE_FIRMWARE_TIME, 1000);
				}
				upgradeTime--;
				break;
			case UPGRADE_FIRMWARE_PROGRESS:
				UpgradeEvent event = (UpgradeEvent) msg.obj;
				MyLog.d(TAG, "event.getEvent() = " + event.getEvent());
				// Each stage either moves to the next step or dismisses the dialog with a toast;
				// failures end the flow there.
				if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_DOWNLOAD_SUCCESS) {
					mUpgradeLoadingDialog.setMsg("正在拷贝中...");
					// Deleting and transferring over SMB is blocking network work, so it runs on a
					// new thread; its outcome returns as a copy event.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							copyUpgradeFileToFirmware();
						}
					}).start();
				} else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_DOWNLOAD_FAIL) {
					mUpgradeLoadingDialog.dismiss();
					showToast("更新文件失败，升级失败");
				} else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_COPY_SUCCESS) {
					mUpgradeLoadingDialog.setMsg("拷贝成功，正在校验...");
					// doUpgrade reports back through a verify success or verify fail event, which
					// this same switch handles.
					doUpgrade();
				} else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_COPY_FAIL) {
					mUpgradeLoadingDialog.dismiss();
					showToast("拷贝文件失败，升级失败");
				} else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_VERIFY_SUCCESS) {
					upgradeTime = 90;
					mHandler.sendEmptyMessage(UPGRADE_FIRMWARE_TIME);
				} else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_VERIFY_FAIL) {
					mUpgradeLoadingDialog.dismiss();
					showToast("校验失败，升级失败");
				} else if (event.getEvent() == UpgradeEvent.Event.FIRMWARE_DOWNLOAD_PROGRESS) {
					mUpgradeLoadingDialog.setMsg("正在下载（" + event.getProgress() + "%）...");
				}
				break;
			default:
				break;
			}
		}
	};

	private void showAppUpdateDialog() {
		MyLog.d(TAG, "versionCode = " + appUpdateInfo.getVersionCode() + " mCurrentVersionCode = " + mCurrentVersionCode);
		// The server code is a string parsed here; a non-numeric one throws NumberFormatException.
		// Example: server "25" with installed 24 offers the update; 24 or lower shows the
		// already-latest toast.
		if (Integer.parseInt(appUpdateInfo.getVersionCode()) > mCurrentVersionCode) {
			new AlertDialog(AboutActivity.this).builder().setCancelable(false)
					.setMsg(getString(R.string.ui_about_has_update) + appUpdateInfo.getVersionName())
					.setPositiveButton(getString(R.string.ui_update), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ApkUpdateManager.getInstance(AboutActivity.this, appUpdateInfo.getUrl()).Update();
						}
					}).setNegativeButton(getString(R.string.ui_update_later), new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();
		} else {
			showToast("当前版本已是最新版本");
		}
	}
	
	/**
	 * Asks the device over HTTP to verify and apply the copied firmware; the outcome is posted as
	 * an UpgradeEvent, not returned.
	 */
	public void doUpgrade() {
		try {
			MyLog.d(TAG, "checkProductInfo : " + GlobalConsts.Firmware.UP_FIRM_WARE_URL);

			HttpConnection.upFirmware(AboutActivity.this, new AsyncHttpResponseHandler() {
				boolean status = false;
				@Override
				public void onStart() {
					MyLog.d(TAG, "getProductInfo onStart");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The body is decoded with the platform default charset before JSON parsing.
					String result = new String(responseBody);
					MyLog.d(TAG, "upFirmware result = " + result);
					try {
						JSONObject json = new JSONObject(result);
						// Only a status of 2 counts as verified; any other value or a parse error
						// leaves status false.
						if (json.getInt("status") == 2) {
							status = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "upFirmware onFailure, statusCode:" + statusCode + " " + error.getMessage());
				}

				// onFinish follows both success and failure, so a failed request, bad JSON or
				// another status all produce FIRMWARE_VERIFY_FAIL.
				@Override
				public void onFinish() {
					MyLog.d(TAG, "upFirmware onFinish status = " + status);
					if (status) {
						EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_VERIFY_SUCCESS));
					}
					else{
						EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_VERIFY_FAIL));
					}
				}
			});
		} catch (Exception e) {
			// If the call itself throws, only a log entry is written and no verify event is
			// posted.
			MyLog.e(TAG, "upFirmware Exception : " + e.getMessage());
		}

	}

	private void showMessage(String message){
		new AlertDialog(this).builder().setCancelable(true).setTitle(getString(R.string.message))
				.setMsg(message)
				.setPositiveButton(getString(R.string.confirm_know), new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}).show();
	}

	private void showFirmwareUpdateDialog() {
		String currentFirmwareVersion = SharedPreferencesHelper.getFirmwareVersion(this);
		// An empty stored version or "0.0.0" means online upgrade is not offered.
		if(TextUtils.isEmpty(currentFirmwareVersion) || "0.0.0".equals(currentFirmwareVersion)){
			showToast("当前版本不支持在线升级");
			return;
		}
		
		String cversionNum[] = currentFirmwareVersion.split("\\.");
		// The server name loses its "V" prefix, then both are split on literal dots: "V1.2.10"
		// gives 1, 2, 10.
		String nversionNum[] = firmwareUpdateInfo.getVersionName().replace("V", "").split("\\.");
	
		MyLog.d(TAG, "currentFirmwareVersion = " + currentFirmwareVersion +"    " + firmwareUpdateInfo.getVersionName());
		MyLog.d(TAG, "cversionNum = " + cversionNum.length + " /   " + nversionNum.length);
		boolean hasNewVersion = false;

		// Both versions must have exactly three parts, otherwise no comparison is made.
		if(cversionNum.length != nversionNum.length || cversionNum.length != 3){
			showToast("解析版本号异常");
			return;
		}

		// Compares major, then minor, then patch as integers. Example: current 1.2.3 against new
		// 1.2.10, majors and minors equal, 10 > 3 so an update is offered; as strings "10" would
		// sort before "3".
		if(Integer.parseInt(nversionNum[0]) > Integer.parseInt(cversionNum[0])){
			hasNewVersion = true;
		}
		else if(Integer.parseInt(nversionNum[0]) == Integer.parseInt(cversionNum[0])){
			if(Integer.parseInt(nversionNum[1]) > Integer.parseInt(cversionNum[1])){
				hasNewVersion = true;
			}
			else if(Integer.parseInt(nversionNum[0]) == Integer.parseInt(cversionNum[0]) && Integer.parseInt(nversionNum[1]) == Integer.parseInt(cversionNum[1])){
				if(Integer.parseInt(nversionNum[2]) > Integer.parseInt(cversionNum[2])){
					hasNewVersion = true;
				}
			}
		}

		if(hasNewVersion){
			new AlertDialog(this).builder().setCancelable(false)
					.setMsg(getString(R.string.ui_about_has_update) + firmwareUpdateInfo.getVersionName())
					.setPositiveButton(getString(R.string.ui_update), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog is shown at 0% before the manager starts so download
							// progress events have a visible dialog to update.
							mUpgradeLoadingDialog.setMsg("正在下载（0%）...");
							mUpgradeLoadingDialog.show();
							FirmwareUpdateManager.getInstance(AboutActivity.this, firmwareUpdateInfo).Update();
						}
					}).setNegativeButton(getString(R.string.ui_update_later), new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					}).show();
		} else {
			showToast("当前版本已是最新版本");
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_check_update:
				if (appUpdateInfo != null) {
					showAppUpdateDialog();
				} else {
					// The progress dialog is hidden in the callback for both outcomes; a
					// successful result goes through mHandler so the dialog is built on the UI
					// thread.
					showProgressDialog("加载中...", false);
					// 0 = app update check
					RequestDataFromWeb.doCheckUpdate(0,
							new RequestDataFromWeb.IUpdateListener() {

								@Override
								public void onRequestUpdateFinish(boolean isSuccess, int type, UpdateInfo info) {
									hideProgressDialog();
									MyLog.d(TAG, "status = " + isSuccess + " updateType = " + type + " updateInfo = " + info);
									if (isSuccess) {
										Message msg = new Message();
										msg.what = REQUEST_APP_UPDATE_FINISH;
										msg.obj = info;
										mHandler.sendMessage(msg);
									} else {
										showToast("检测失败，请检查您的网络");
									}
								}
							});
				}

				break;
			case R.id.rl_firmware_version:
				// A firmware check needs the device connection and a non-empty bridgingSSID;
				// otherwise the user is told and no request is sent.
				if(!MyMainActivity.getGlobalConfig().connectedWireless){
					showMessage(getString(R.string.device_unavailable));
					return;
				}

				if(TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)){
					showToast("请先桥接外网！");
					return;
				}

				if (firmwareUpdateInfo != null) {
					showFirmwareUpdateDialog();
				} else {
					showProgressDialog("加载中...", false);
					// 1 = firmware update check
					RequestDataFromWeb.doCheckUpdate(1,
							new RequestDataFromWeb.IUpdateListener() {

								@Override
								public void onRequestUpdateFinish(boolean isSuccess, int type, UpdateInfo info) {
									hideProgressDialog();
									MyLog.d(TAG, "status = " + isSuccess + " updateType = " + type + " updateInfo = " + info);
									if (isSuccess) {
										Message msg = new Message();
										msg.what = REQUEST_FIRMWARE_UPDATE_FINISH;
										msg.obj = info;
										mHandler.sendMessage(msg);
									} else {
										showToast("检测失败，请检查您的网络");
									}
								}
							});
				}
				break;
			default:
				break;
			}
		}
	};

	private void copyUpgradeFileToFirmware() {
		// Previous files on the device are removed first, and copyNum is reset so the count for
		// this run starts at zero.
		deleteOldFile();
		copyNum = 0;
		File updateFile = new File(FileTools.update_cache + "/firmware.bin");
		File updateMd5 = new File(FileTools.update_cache + "/firmware.md5");

		MyLog.d(TAG, "firmwareFile = " + updateFile.getPath());
		MyLog.d(TAG, "firmwareMd5 = " + updateMd5.getPath());

		// Both cache files are required; if either is missing only a toast is shown and no copy
		// event is posted, so the loading dialog stays open.
		if (updateFile.exists() && updateMd5.exists()) {
			ArrayList<File> fileList = new ArrayList<>();
			fileList.add(updateFile);
			fileList.add(updateMd5);
			copyToFirmware(fileList);
		} else {
			showToast("升级失败");
		}
	}

	private void deleteOldFile() {
		try {
			// SMB errors here are only printed; copying goes ahead anyway.
			SmbFile binFile = SmbBuilder.getSmbFile(upgradePath + "/firmware.bin");
			SmbFile md5File = SmbBuilder.getSmbFile(upgradePath + "/firmware.md5");

			MyLog.d(TAG, "binFile = " + binFile.getPath() + " " + binFile.exists() + " / " + md5File.exists());
			if (binFile.exists()) {
				binFile.delete();
			}
			if (md5File.exists()) {
				md5File.delete();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}

	}

	private void copyToFirmware(ArrayList<File> fileList) {
		// One transfer per file, all sharing copyNum; the success event fires when the count
		// reaches 2, and each failing file posts its own fail event.
		for (File fileInfo : fileList) {
			fileService.transfer(false, fileInfo.getPath(), upgradePath, new OnFileListener() {

				@Override
				public void onStart() {
					MyLog.d(TAG, "---onStart----");
				}

				@Override
				public void execute(String fileName, long count, long total) {
				}

				@Override
				public void onFileChanged(FileInfo info) {
					// a new drop folder is reported too; only the files are counted
					MyLog.d(TAG, "---onFileChanged----" + (info.isDir ? copyNum : ++copyNum));
					// both the .bin and the .md5 file have been copied
					if (copyNum == 2) {
						EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_COPY_SUCCESS));
					}
				}

				@Override
				public boolean onCancel() {
					return false;
				}

				@Override
				public void onFinish() {
					MyLog.d(TAG, "---onFinish----");
				}

				@Override
				public void onFail(String... params) {
					MyLog.d(TAG, "---onFail----");
					EventBus.getDefault().post(new UpgradeEvent(UpgradeEvent.Event.FIRMWARE_COPY_FAIL));
				}

				@Override
				public void onSuccess(String... params) {
					MyLog.d(TAG, "---onSuccess----");
				}

			});
		}
	}

	@Subscribe
	public void onEventMainThread(UpgradeEvent event) {

		// Null events are ignored; others are forwarded to mHandler, because with EventBus's
		// default posting mode this method runs on whichever thread posted, such as the copy
		// thread.
		if (event == null) {
			return;
		}

		Message msg = new Message();
		msg.what = UPGRADE_FIRMWARE_PROGRESS;
		msg.obj = event;
		mHandler.sendMessage(msg);

	}

	/**
	 * Passes results onto the Handler given at construction; it only logs the code.
	 */
	@SuppressLint("ParcelCreator")
	class ScanFileReceiver extends ResultReceiver {

		public ScanFileReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			MyLog.d("ScanFileReceiver", "resultCode = " +resultCode);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the scan only under the same connection condition that started it in onResume.
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			ScanAllFileService.stopService(AboutActivity.this);
		}

		// Unregistered before super.onDestroy so no later UpgradeEvent is delivered to a destroyed
		// activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
