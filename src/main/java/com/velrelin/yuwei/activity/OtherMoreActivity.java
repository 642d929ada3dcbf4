/*
 * Settings screen for an attached storage device. It shows the bridged Wi-Fi, the work mode and
 * the login state, and sends menu taps to other screens, refusing the device rows unless the
 * device is connected wirelessly. Firmware upgrade runs in stages: onCheckUpgrade sets
 * checkUpgrade, and the next onResume starts a thread that copies the local firmware package to
 * the device's update folder over SMB. A successful copy posts a confirm dialog to the main
 * thread, which either sends the upgrade request or deletes the local package. Mode switching
 * sends setCardwork; for mode 0 it then polls mount status before writing the mode to the shared
 * global config and finishing.
 */
package com.velrelin.yuwei.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.dao.ProductInfoDao;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.ProductInfo;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * @Desc 应用设定界面
 */
public class OtherMoreActivity extends CustomActivity {
	/* 调试标签 */
	private static final String TAG = OtherMoreActivity.class.getSimpleName();

	//全局单利实例对象
	public static OtherMoreActivity INSTANCE;

	/**
	 * Looked up in initData and rewritten on every onResume from the login state, so initData must
	 * run before the first onResume.
	 */
	private TextView tvNickName;
	private TextView tvAccount;

	/**
	 * Set when the upgrade screen is opened, so that coming back here triggers exactly one
	 * firmware copy check; onResume clears it before starting the check.
	 */
	private boolean checkUpgrade;

	/**
	 * Stops upgrade prompts from stacking: set when a prompt is posted and cleared only when the
	 * user presses one of its two buttons.
	 */
	private boolean isFirmare;

	public OtherMoreActivity() {
		tvNickName = null;
		tvAccount = null;
		isFirmare = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_other_more, true);
		setToolbarTitle(R.string.title_more);
	}
	
	@Override
	protected void initData() {
		super.initData();
		// Published statically so other code can reach this screen; each initData reassigns it.
		INSTANCE = this;
		String s = SharedPreferencesHelper.getFirmwareVersion(this);
		MyLog.d(TAG, "FirmwareVersion: " + s + "     = " + getString(R.string.title_more));
		
		// The exit row, which leads to the safe-shutdown prompt, is hidden for product types that
		// isAppleDisk accepts.
		if(ProduceUtils.isAppleDisk(MyMainActivity.getGlobalConfig().productType)){
			findViewById(R.id.exit_button).setVisibility(View.GONE);
		}
		
		TextView textView = (TextView)findViewById(R.id.wifi_textview);
		
		// TextUtils.isEmpty covers both null and "", so either case shows the no-internet text.
		if(TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)){
			textView.setText(R.string.internet_none);
		}else{
			MyLog.d(TAG, "bridgingSSID = "+MyMainActivity.getGlobalConfig().bridgingSSID);
			textView.setText(MyMainActivity.getGlobalConfig().bridgingSSID);
		}
		
		// Mode texts are replaced only while connected wirelessly; otherwise, or when neither PC
		// nor wireless mode is set, the layout's own text stays.
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			TextView modelLabel = (TextView)findViewById(R.id.model_label_textview);
			TextView modelTips = (TextView)findViewById(R.id.model_val_textview);
			
			MyLog.d(TAG, "MyMainActivity.getGlobalConfig() = "+MyMainActivity.getGlobalConfig().workMode);
			
			if(MyMainActivity.getGlobalConfig().isPcMode()){
				modelLabel.setText(R.string.mode_usb_label);
				modelTips.setText(R.string.mode_usb_tips);
			}else if(MyMainActivity.getGlobalConfig().isWirelessMode()){
				modelLabel.setText(R.string.mode_wifi_label);
				modelTips.setText(R.string.mode_wifi_tips);
			}
		}
		tvNickName = (TextView)findViewById(R.id.tv_nick_name);
		tvAccount = (TextView)findViewById(R.id.tv_account);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Consumes the flag that onCheckUpgrade set, so one visit to the upgrade screen causes one
		// copy check.
		if(checkUpgrade){
			checkUpgrade = false;
			checkUpgrade();
		}
		// isLogin also needs a live socket, so a stored login with a dropped socket still shows
		// the not-logged-in text and an empty account.
		if(isLogin()){
			UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
			tvNickName.setText(userInfo.getRealName());
			tvAccount.setText(userInfo.getPhone());
		}else{
			tvNickName.setText(getString(R.string.personal_no_login));
			tvAccount.setText("");
		}

	}

	/**
	 * Like the backup, device state, setting and download rows, this opens its screen only when
	 * connected wirelessly and otherwise shows the unavailable dialog.
	 */
	public void onOperationBridgingWifi(View v) {
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			IntentBuilder.startActivity(OtherMoreActivity.this, BridgingWifiActivity.class);
		}else{
			showMessage(getString(R.string.device_unavailable));
		}
	}
	
	/**
	 * PC mode requests work mode 0 and wireless mode requests 1; if the config reports neither
	 * mode, nothing is sent.
	 */
	public void onOperationSwitch(View v){
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			MyLog.d(TAG, "");
			if(MyMainActivity.getGlobalConfig().isPcMode()){
				setCardwork(0);
			}else if(MyMainActivity.getGlobalConfig().isWirelessMode()){
				setCardwork(1);
	        }
		}else{
			showMessage(getString(R.string.device_unavailable));
		}
	}
	
	public void onBackAndRestore(View v) {
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			IntentBuilder.startActivity(OtherMoreActivity.this, BackupAndRestoreActivity.class);
		}else{
			showMessage(getString(R.string.device_unavailable));
		}
	}

	public void onDeviceState(View v) {
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			IntentBuilder.startActivity(OtherMoreActivity.this, DeviceStateActivity.class);
		}else{
			showMessage(getString(R.string.device_unavailable));
		}
	}

	public void onSetting(View v) {
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			IntentBuilder.startActivity(OtherMoreActivity.this, SettingActivity.class);
		}else{
			showMessage(getString(R.string.device_unavailable));
		}
	}

	/**
	 * Only the positive button reaches doClean; cancel just closes the dialog.
	 */
	public void onClean(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setMessage(R.string.clear_confirm);
        builder.setTitle(R.string.message);
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doClean();
			}
		});

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

        builder.create().show();
	}
	
	private void doClean(){
		showProgressDialog("");
		// The clearing is handed to MyMainActivity.FILE_LIST, and hideProgressDialog below runs
		// right after submission without waiting for the task.
		MyMainActivity.FILE_LIST.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// An exception from either clear call shows the failure toast instead of the
					// success toast.
					ImageLoader.getInstance().clearDiscCache();
					ImageLoader.getInstance().clearMemoryCache();
					
					showToast(R.string.clear_success);
				} catch (Exception e) {
					showToast(R.string.clear_fail);
				}
			}
		});
		
		hideProgressDialog();
	}

	public void onAbout(View v) {
		IntentBuilder.startActivity(OtherMoreActivity.this, AboutActivity.class);
	}

	public void onMyCustom(View v) {
		IntentBuilder.startActivity(OtherMoreActivity.this, CustomCategoryActivity.class);
	}

	public void onCommonProblem(View v) {
		IntentBuilder.startActivity(OtherMoreActivity.this, CommonProblemActivity.class);
	}

	/**
	 * Uses the same socket-plus-record test as onResume, so a stale login opens the login screen.
	 */
	public void onPersonalCenter(View v) {
		if (isLogin()) {
			IntentBuilder.startActivity(OtherMoreActivity.this, PersonalCenterActivity.class);
		} else {
			IntentBuilder.startActivity(OtherMoreActivity.this, LoginActivity.class);
		}
	}

	private boolean isLogin() {
		UserEntity userInfo = SHLoginManager.instance().getLoginInfo();
		MyLog.d(TAG, "userInfo = " + userInfo);
		// Both conditions must hold; the record fetched above is used only for the log line.
		return SHSocketManager.instance().isSocketConnect() && SHLoginManager.instance().getLoginInfo() != null;
	}

	public void onAppLog(View v) {
		IntentBuilder.startActivity(OtherMoreActivity.this, ChangeLogActivity.class);
	}
	
	public void onDownloadList(View v){
		if(MyMainActivity.getGlobalConfig().connectedWireless){
			IntentBuilder.startActivity(OtherMoreActivity.this, DownloadListActivity.class);
		}else{
			showMessage(getString(R.string.device_unavailable));
		}
	}
	
	/**
	 * The exit row does not simply leave this screen; it asks for a safe shutdown of the device
	 * first.
	 */
	public void onExit(View v) {
		onSafetyShutdown();
	}

	/**
	 * 安全关机
	 */
	public void onSafetyShutdown() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setMessage(R.string.safety_shutdown_confirm);
        builder.setTitle(R.string.message);
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				processTurnOffPower();
			}
		});
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
        builder.create().show();
	}
	
	/**
	 * Whatever the reply, the dialog closes and this screen finishes 3500 ms after the request is
	 * sent.
	 */
	private void processTurnOffPower() {
		showProgressDialog(getString(R.string.please_wait));
		turnOffPower();
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				finish();
			}
		}, 3500);
	}

	/**
	 * The reply is only logged; an exception while sending is printed and swallowed, and the
	 * delayed finish still runs.
	 */
	private void turnOffPower() {
		try {
			HttpConnection.turnOffPower(this,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        MyLog.d(TAG, "turnOffPower onSuccess >> " + response);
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

	/**
	 * Confirm finishes this screen; it is shown after upgrade status 2.
	 */
	private void onExit(String hintInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setMessage(hintInfo);
        builder.setTitle(R.string.message);
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
        builder.create().show();
	}

	/**
	 * Single-button alert used by the device rows when the device is not connected.
	 */
	private void showMessage(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(OtherMoreActivity.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.message);
		builder.setMessage(text);
		builder.setPositiveButton(R.string.confirm_know, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * The flag is read by onResume, so the copy check starts when the user returns from the
	 * upgrade screen.
	 */
	public void onCheckUpgrade(View v) {
		IntentBuilder.startActivity(OtherMoreActivity.this, UpgradeActivity.class);
		checkUpgrade = true;
	}
	
	private void checkUpgrade(){
		// The SMB and file work runs on a plain thread, off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkFirmwareUpgrade();
			}
		}).start();
	}
	
	/**
	 * 将本地固件包复制到设备升级目录，成功后提示升级
	 */
	private void checkFirmwareUpgrade() {
		// No stored path, or a path whose file is gone, ends the check with no prompt.
		String url = getFirmware();
		if (url == null){
			return;
		}
		File srcFile = new File(url);
		if (!srcFile.exists()){
			return;
		}
		boolean isCopy = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			String server_path = GlobalConsts.Firmware.UPDATE_PATH;
			//清空目标目录
			deleteFile(SmbBuilder.getSmbFile(server_path));

			// deleteFile removes the folder itself along with its contents, so this normally
			// recreates it empty, leaving only the package copied below.
			SmbFile updatePath = SmbBuilder.getSmbFile(server_path);
			if (!updatePath.exists()){
				updatePath.mkdirs();
			}
			String newPath = StringUtils.getNameFromFilepath(url);
			// The target keeps the name that getNameFromFilepath takes from the local path, joined
			// onto the update folder.
			String target_file = StringUtils.makePath(server_path, newPath);
			SmbFile dstFile = SmbBuilder.getSmbFile(target_file);
			// A target that already exists counts as copied, so the prompt is still shown.
			if (dstFile.exists()) {//目标文件存在
				isCopy = true;
			} else {
				in = new BufferedInputStream(new FileInputStream(url));
				out = new BufferedOutputStream(new SmbFileOutputStream(dstFile));

				// Copies in 65536-byte chunks; read returns -1 at end of file, and only nRead
				// bytes are written, so a final chunk of 1000 bytes writes just 1000.
				byte[] buffer = new byte[64 * 1024];
				for (; ; ) {
					int nRead = in.read(buffer, 0, buffer.length);
					if (nRead == -1) {
						break;
					}
					out.write(buffer, 0, nRead);
				}
				// Reached only after the whole loop; any exception leaves isCopy false and no
				// prompt appears.
				isCopy = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The streams stay null when the target already existed, hence the checks.
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// onOperationFirmare moves the dialog onto the main thread, since this runs on the worker
		// thread.
		if (isCopy) {
			onOperationFirmare();
		}
	}
	 
	 /**
	  * Confirm sends the upgrade request; cancel deletes the local package and its database
	  * record.
	  */
	 private void onOperationFirmare() {
			if(!isFirmare){
				isFirmare = true;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(OtherMoreActivity.this);
						
				        builder.setMessage(R.string.upgrade_firmware_tip);
				        builder.setTitle(R.string.message);
				        
				        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								updateFirmare();
								isFirmare = false;
							}
						});
				        
				        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
	 }
	 
	 /**
	  * The reply's status decides the outcome in onFinish, which the handler calls after onSuccess
	  * or onFailure; a failure or an unparsable body leaves status at 0 and falls to the default
	  * message.
	  */
	 private void updateFirmare() {
		 try {
			HttpConnection.upFirmware(this, new AsyncHttpResponseHandler(){
	    		
				 /** 固件升级返回的状态值 */
				 int status = 0;
	    		 
	    		@Override
				public void onStart() {
					super.onStart();
					showProgressDialog(getString(R.string.upgrade_firmware_start));
					MyLog.d(TAG, "upFirmWare onStart");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);
					MyLog.d(TAG, "upFirmWare onSuccess response" + response);

					try {
						JSONObject obj = new JSONObject(response);
						// optInt gives 0 when status is missing or not a number.
						status = obj.optInt("status", 0);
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
					// Statuses 1 and 2 both delete the local package, and 2 also offers to leave
					// this screen; negative codes only show a message and keep the package.
					switch (status) {
					case 1:
						AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_version);
						deleteFirmware();
						break;
					case 2:
						deleteFirmware();
						onExit(getString(R.string.upgrade_firmware_exit_tip));
						break;
					case -1:
						AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_package);
						break;
					case -2:
						AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_package_error);
						break;
					case -3:
						AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_check);
						break;
					default:
						AndroidUtils.showToast(OtherMoreActivity.this, R.string.upgrade_firmware_message_error);
						break;
					}
					// Runs for every status, closing the dialog opened in onStart.
					hideProgressDialog();
				}
	    	});
        } catch (Exception e) {
            e.printStackTrace();
        }
	 }

	private void deleteFirmware(){
		// Runs on the main thread through mHandler. A missing product or type ends it early;
		// errors are printed, and the database is closed whenever it was opened.
		mHandler.post(new Runnable(){

			@Override
			public void run() {
				//清除本地文件地址信息
				ProductInfoDao dao = null;
				ProductInfo product = SharedPreferencesHelper.getCurrentProduct(getApplication());
				if(product == null || product.type == null) {
					return;
				}
				try{
					dao = new ProductInfoDao(getApplication());
					// The path has to be read before delete removes the record that holds it.
					String url = dao.getUrl(product.type);
					dao.delete(product.type);

					if(url != null ){
						File file = new File(url);
						if(file != null && file.exists()){
							file.delete();
						}
					}
					MyLog.i(TAG, "deleteFirmware >> success");
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(dao != null)
						dao.closeDb();
				}
			}
		});
	}

	/**
	 * Removes a remote file, or a folder after its children. A null or missing entry is logged and
	 * skipped; an exception is caught in the call where it happens, so a failing child does not
	 * stop its siblings.
	 */
	private void deleteFile(SmbFile smbfile) {
		try {
			if (null == smbfile || !smbfile.exists()) {
				MyLog.e(TAG, "DeleteFile: null parameter");
				return;
			}
			if (smbfile.isDirectory()) {
				for (SmbFile fileTemp : smbfile.listFiles())
					deleteFile(fileTemp);
			}
			smbfile.delete();
		} catch (Exception e) {

			e.printStackTrace();
			MyLog.v(TAG, "DeleteFile Error >>> " + e.getMessage());
		}

	}

	/**
	 * Returns null when there is no current product type or the lookup throws, and otherwise the
	 * path that getUrl gives for the type.
	 */
	private String getFirmware(){
		String url = null;
		ProductInfoDao dao = null;
		ProductInfo product = SharedPreferencesHelper.getCurrentProduct(getApplication());
		if (product == null || product.type == null) {
			return null;
		}
		try{
			dao = new ProductInfoDao(getApplication());
			url = dao.getUrl(product.type);
			MyLog.i(TAG, "getFirmwareUrl >> url: " + url);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dao != null)
				dao.closeDb();
		}
		return url;
	}
	
	/**
	 * 设置SD卡工作模式
	 */
	private void setCardwork(final int switchStatus) {
		MyLog.d(TAG, "switchStatus = "+switchStatus+"   isTfcard = "+MyMainActivity.getGlobalConfig().isTfcard+" existTfcard ="+MyMainActivity.getGlobalConfig().existTfcard);
		MyLog.d(TAG, "SET_CARDWORK_URL = "+GlobalConsts.Firmware.SET_CARDWORK_URL);
		// Without a TF card the switch is refused with a toast and no request is sent.
		if(!MyMainActivity.getGlobalConfig().existTfcard){
			AndroidUtils.showCenterToast(getApplicationContext(), R.string.enable_sd_card);
		}else{
			try {
				HttpConnection.setCardwork(this, switchStatus, new AsyncHttpResponseHandler(){
						// Set only when the reply parses with status 0; read in onFinish, which
						// runs after success or failure.
						boolean isSuccess = false;
						@Override
						public void onStart() {
							super.onStart();
							showProgressDialog(R.string.switching);
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String response = new String(responseBody);
							MyLog.d(TAG, "setCardwork onSuccess response = "+response);
							try {
								JSONObject root = new JSONObject(response);
								// getInt throws when status is absent; the catch then leaves
								// isSuccess false.
								if(root.getInt("status") == 0){//成功
									isSuccess = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							MyLog.d(TAG, "setCardwork onFailure, statusCode:" + statusCode + " " + error.getMessage());
						}
						@Override
						public void onFinish() {
							MyLog.d(TAG, "setCardwork onFinish");
							if(isSuccess){
								// Mode 1 is applied after a fixed 2000 ms; mode 0 instead polls
								// mount status and keeps the dialog up until the device reports
								// ready.
								if(switchStatus == 1){
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											hideProgressDialog();
											onSwitchMode(1);
										}
									}, 2000);
								}else{//等待设备挂载完成后再切换
									checkMountStatus();
								}
							}else{
								hideProgressDialog();
								showToast(R.string.switch_fail);
							}
						}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 检验设备挂载状态
	 */
	private void checkMountStatus() {
		try {
			HttpConnection.getMountStatus(this, new AsyncHttpResponseHandler(){
				// Each poll creates a new handler, so isSuccess starts false for every request.
				private boolean isSuccess = false;
				
				@Override
				public void onStart() {
					MyLog.d(TAG, "getMountStatus onStart");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);
					
					MyLog.d(TAG, "getMountStatus onSuccess response : " + response);

					try {
						JSONObject root = new JSONObject(response);
						if(root.getInt("status") == 0){//成功
							isSuccess = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getMountStatus onFailure, statusCode : " + statusCode + " " + error.getMessage());
				}
				
				@Override
				public void onFinish() {
					// Polls every 2000 ms until the device reports status 0. There is no retry
					// limit, and an exception while sending the request ends the polling, as does a
					// finishing screen. The progress dialog stays up while polling.
					if(isSuccess){
						hideProgressDialog();
						onSwitchMode(0);
					}else if (!isFinishing()) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								checkMountStatus();
							}
						}, 2000);
					}
				}
	
			});
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, "getMountStatus exception " + e.getMessage());
		}

	}

	/**
	 * 切换模式 
	 */
	private void onSwitchMode(int mode){
		// Writes the mode to the shared global config and closes this screen; the mode texts here
		// are read again only in initData.
		MyMainActivity.getGlobalConfig().switchMode(mode);
		finish();
	}
}
