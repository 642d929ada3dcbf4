/*
 * Runs a menu screen whose buttons open other screens, switch the device between two work modes,
 * clear the image cache, power the device off and push a stored firmware file to an SMB share.
 * Most device buttons first check the shared global config's connectedWireless flag and show an
 * alert instead when it is false. Device requests go through HttpConnection with loopj response
 * handlers: onSuccess records a "status" value, and onFinish decides the next step from it. The
 * firmware path runs in a fixed order: onCheckUpgrade sets checkUpgrade, onResume starts a worker
 * thread, checkFirmwareUpgrade copies the file, onOperationFirmare asks for confirmation, and then
 * updateFirmare or deleteFirmware runs. Mode switches end in onSwitchMode, which updates the
 * global config and closes the screen.
 */
package com.velrelin.yuwei.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.dao.ProductInfoDao;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.ProductInfo;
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
 * Members used here but not declared here, such as mHandler, showProgressDialog,
 * hideProgressDialog and showToast, are inherited from CustomActivity, whose setContentView and
 * initData hooks are overridden below.
 */
public class MoreActivity extends CustomActivity{

    private static final String TAG = "MoreActivity";

    /**
     * Static handle to the latest instance. It is assigned in each initData call and is not reset
     * anywhere in this class.
     */
    public static MoreActivity INSTANCE;

    /**
     * Set by onCheckUpgrade and consumed by onResume, so the firmware check runs once each time
     * this screen comes back after the upgrade screen was opened.
     */
    private boolean checkUpgrade;

    /**
     * Guards onOperationFirmare so only one confirm dialog is queued at a time; both dialog
     * buttons set it back to false.
     */
    private boolean isFirmare = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_more, true);
        setToolbarTitle(R.string.title_more);
    }

    @Override
    protected void initData() {
        super.initData();
        INSTANCE = this;
        // The firmware version is read only for the verbose log line below; nothing else here uses
        // it.
        String firmwareVersion = SharedPreferencesHelper.getFirmwareVersion(this);
        Log.v(TAG, "FirmwareVersion: " + firmwareVersion);
        // For product types that ProduceUtils.isAppleDisk accepts, the exit button is removed from
        // the layout, so onExit(View) is not reachable from that button.
        if(ProduceUtils.isAppleDisk(MyMainActivity.getGlobalConfig().productType)) {
            findViewById(R.id.exit_button).setVisibility(View.GONE);
        }
        TextView wifi_textview = (TextView) findViewById(R.id.wifi_textview);
        // A null or empty bridged SSID shows the internet_none text, because TextUtils.isEmpty
        // treats both the same.
        if(TextUtils.isEmpty(MyMainActivity.getGlobalConfig().bridgingSSID)) {
            wifi_textview.setText(R.string.internet_none);
        } else {
            wifi_textview.setText(MyMainActivity.getGlobalConfig().bridgingSSID);
        }
        // The mode icon and texts change only while a device is connected. Otherwise, and also
        // when neither mode test passes, the layout's own values stay.
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            ImageView mode_image = (ImageView) findViewById(R.id.mode_image);
            TextView mode_label_textview = (TextView)findViewById(R.id.model_label_textview);
            TextView mode_val_textview = (TextView)findViewById(R.id.model_val_textview);
            if(MyMainActivity.getGlobalConfig().isPcMode()){
                mode_image.setImageResource(R.drawable.icon_usbmode);
                mode_label_textview.setText(R.string.mode_usb_label);
                mode_val_textview.setText(R.string.mode_usb_tips);
            }else if(MyMainActivity.getGlobalConfig().isWirelessMode()){
                mode_image.setImageResource(R.drawable.icon_wifimode);
                mode_label_textview.setText(R.string.mode_wifi_label);
                mode_val_textview.setText(R.string.mode_wifi_tips);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the check starts, so later resumes do not repeat the check
        // until onCheckUpgrade sets the flag again.
        if(checkUpgrade) {
            checkUpgrade = false;
            checkUpgrade();
        }
    }

    /**
     * Like the other device buttons, this opens its screen only when connectedWireless is true;
     * otherwise it shows device_unavailable in an alert through showMessage.
     */
    public void onOperationBridgingWifi(View view){
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            IntentBuilder.startActivity(this, BridgingWifiActivity.class);
        }else{
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * PC mode sends 0 and wireless mode sends 1 to setCardwork. If neither mode is set, nothing is
     * sent and no message appears.
     */
    public void onOperationSwitch(View view) {
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            if(MyMainActivity.getGlobalConfig().isPcMode()){
                setCardwork(0);
            }else if(MyMainActivity.getGlobalConfig().isWirelessMode()){
                setCardwork(1);
            }
        }else{
            showMessage(getString(R.string.device_unavailable));
        }
    }

    public void onBackAndRestore(View view){
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            IntentBuilder.startActivity(this, BackupAndRestoreActivity.class);
        }else{
            showMessage(getString(R.string.device_unavailable));
        }
    }

    public void onDeviceState(View view){
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            IntentBuilder.startActivity(this, DeviceStateActivity.class);
        }else{
            showMessage(getString(R.string.device_unavailable));
        }
    }

    public void onSetting(View view){
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            IntentBuilder.startActivity(this, SettingActivity.class);
        }else{
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * Only the confirm button goes on to doClean; cancel just closes the dialog.
     */
    public void onClean(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.clear_confirm);
        builder.setTitle(R.string.message);

        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doClean();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The cache clearing is submitted to MyMainActivity.FILE_LIST. hideProgressDialog is called as
     * soon as submit returns, without waiting for that task to run.
     */
    private void doClean() {
        showProgressDialog("");
        MyMainActivity.FILE_LIST.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // The disk cache is cleared before the memory cache. An exception from either
                    // call falls through to the clear_fail toast, so a failure in the first call
                    // skips the second.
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

    public void onAbout(View view){
        IntentBuilder.startActivity(this, AboutActivity.class);
    }

    public void onMyCustom(View view) {
        IntentBuilder.startActivity(this, CustomCategoryActivity.class);
    }

    public void onAppLog(View view){
        IntentBuilder.startActivity(this, ChangeLogActivity.class);
    }

    public void onDownloadList(View view) {
        if(MyMainActivity.getGlobalConfig().connectedWireless){
            IntentBuilder.startActivity(this, DownloadListActivity.class);
        }else{
            showMessage(getString(R.string.device_unavailable));
        }
    }

    /**
     * Public onExit(View) and private onExit(String) are separate overloads: this one leads to the
     * shutdown confirm, and the other to a plain exit confirm.
     */
    public void onExit(View view){
        onSafetyShutdown();
    }
    public void onSafetyShutdown(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.safety_shutdown_confirm);
        builder.setTitle(R.string.message);

        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        processTurnOffPower();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * The progress dialog and finish are tied to a fixed 3500 ms delay, not to the HTTP reply. The
     * screen therefore closes after 3.5 s whether the power-off request succeeded, failed or is
     * still pending.
     */
    private void processTurnOffPower(){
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
     * Both callbacks only log, and the outcome is not passed back to processTurnOffPower. An
     * exception thrown while starting the request is printed and swallowed.
     */
    private void turnOffPower(){
        try {
            HttpConnection.turnOffPower(this, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    MyLog.d(TAG, "turnOffPower onSuccess >> " + response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    MyLog.d(TAG, "turnOffPower onFailure, statusCode:" + statusCode
                            + " "+ error.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Used after firmware status 2. Confirm finishes the screen and cancel leaves it open.
     */
    private void onExit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.message);

        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Single-button alert used for the device_unavailable message; it closes without any other
     * action.
     */
    private void showMessage(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.message);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm_know,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * UpgradeActivity is started and checkUpgrade is set. The firmware copy itself waits until
     * this screen resumes and onResume sees the flag.
     */
    public void onCheckUpgrade(View view) {
        IntentBuilder.startActivity(this, UpgradeActivity.class);
        checkUpgrade = true;
    }
    /**
     * checkFirmwareUpgrade does its database and SMB file work on a new plain Thread, off the
     * calling thread. Its dialog comes back through mHandler in onOperationFirmare.
     */
    private void checkUpgrade() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                checkFirmwareUpgrade();
            }
        }).start();
    }
    /**
     * Does nothing unless getFirmware returns a path and that local file exists. After a finished
     * copy, or when the target already exists, ret becomes true and the confirm dialog follows;
     * any exception leaves ret false and skips the dialog.
     */
    private void checkFirmwareUpgrade() {
        String url = getFirmware();
        if (url != null) {
            File updateFile = new File(url);
            if (updateFile.exists()) {
                boolean ret = false;
                InputStream fileIn = null;
                OutputStream smbOut = null;
                try {
                    String path = GlobalConsts.Firmware.UPDATE_PATH;
                    // The UPDATE_PATH folder is first removed through deleteFile, then recreated
                    // with mkdirs if absent, so its earlier contents are cleared before the new
                    // copy.
                    deleteFile(SmbBuilder.getSmbFile(path));
                    SmbFile folder = SmbBuilder.getSmbFile(path);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // The target keeps the local file name: the name part of url is joined onto
                    // UPDATE_PATH with StringUtils.makePath.
                    String name = StringUtils.getNameFromFilepath(url);
                    String cpPath = StringUtils.makePath(path, name);
                    SmbFile cpFile = SmbBuilder.getSmbFile(cpPath);
                    // An existing target counts as a finished copy, and no bytes are written.
                    if (cpFile.exists()) {
                        ret = true;
                    } else {
                        fileIn = new BufferedInputStream(new FileInputStream(
                                url));
                        smbOut = new BufferedOutputStream(
                                new SmbFileOutputStream(cpFile));
                        // Copies in chunks of at most 65536 bytes. For example, a 150,000-byte
                        // file typically takes writes of 65536, 65536 and 18928 bytes, after which
                        // read returns -1.
                        int numOfBytes = 65536;
                        byte[] b = new byte[numOfBytes];
                        int length;
                        while ((length = fileIn.read(b, 0, numOfBytes)) != -1) {
                            smbOut.write(b, 0, length);
                        }
                        // ret is set only after the loop ends normally, so a read or write
                        // exception mid-copy leaves it false.
                        ret = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Streams are closed here on every path. Either one can still be null if the
                    // target already existed or if opening failed.
                    try {
                        if (fileIn != null) {
                            fileIn.close();
                        }
                        if (smbOut != null) {
                            smbOut.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (ret) {
                    onOperationFirmare();
                }
            }
        }
    }

    /**
     * Called from the worker thread, so the dialog is built inside a Runnable posted to mHandler.
     * isFirmare is set before posting, which stops a second call from queueing another dialog.
     */
    private void onOperationFirmare() {
        if (!isFirmare) {
            isFirmare = true;
            mHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            MoreActivity.this);
                    builder.setMessage(R.string.upgrade_firmware_tip);
                    builder.setTitle(R.string.message);
                    builder.setPositiveButton(
                            R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // Confirm sends the upgrade request, and cancel deletes the
                                    // stored firmware record and file; both paths release the
                                    // guard.
                                    updateFirmare();
                                    isFirmare = false;
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    deleteFirmware();
                                    isFirmare = false;
                                }
                            }
                    );
                    builder.create().show();
                }
            });
        }
    }
    /**
     * status starts at 0 and is filled from the reply's "status" field in onSuccess. onFinish,
     * which the library calls after either onSuccess or onFailure, acts on it.
     */
    private void updateFirmare(){
        try{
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
                    String response = new String(responseBody);
                    MyLog.d(TAG, "upFirmWare onSuccess response" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optInt returns 0 when the key is absent, and an unparsable body leaves
                        // status at 0, so both cases end in the default branch.
                        status = jsonObject.optInt("status", 0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    MyLog.d(TAG, "upFirmWare onFailure, statusCode:" + statusCode
                            + " "+ error.getMessage());
                }
                @Override
                public void onFinish() {
                    // Example: a reply of {"status":2} deletes the stored firmware and then offers
                    // to close the screen. A network failure never reaches onSuccess, leaves
                    // status at 0 and shows the generic error toast. Only 1 and 2 delete the
                    // stored firmware; the negative codes keep it.
                    switch (status) {
                        case 1:
                            AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_version);
                            deleteFirmware();
                            break;
                        case 2:
                            deleteFirmware();
                            onExit(getString(R.string.upgrade_firmware_exit_tip));
                            break;
                        case -1:
                            AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_package);
                            break;
                        case -2:
                            AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_package_error);
                            break;
                        case -3:
                            AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_check);
                            break;
                        default:
                            AndroidUtils.showToast(MoreActivity.this, R.string.upgrade_firmware_message_error);
                            break;
                    }
                    // The progress dialog shown in onStart is hidden after every status branch.
                    hideProgressDialog();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The work is posted through mHandler. With no current product or no product type, it returns
     * before opening the database.
     */
    private void deleteFirmware(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ProductInfo productInfo = SharedPreferencesHelper.getCurrentProduct(getApplication());
                if (productInfo == null || productInfo.type == null) {
                    return;
                }
                ProductInfoDao brandDao = null;
                try {
                    brandDao = new ProductInfoDao(getApplication());
                    // The file path is fetched before brandDao.delete runs on the same type, so
                    // the path is already known when the entry is removed.
                    String url = brandDao.getUrl(productInfo.type);
                    brandDao.delete(productInfo.type);
                    if(url != null){
                        File file = new File(url);
                        if(file != null && file.exists()) {
                            file.delete();
                        }
                    }
                    MyLog.i(TAG, "deleteFirmware >> success");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // closeDb runs in finally on both success and exception, but only if the
                    // constructor got far enough to assign brandDao.
                    if (brandDao != null) {
                        brandDao.closeDb();
                    }
                }
            }
        });
    }
    /**
     * Works depth-first: a directory's children are deleted before the directory itself. Each
     * recursive call has its own try, so a child that throws is logged and its siblings are still
     * tried. A null or missing file only logs an error.
     */
    private void deleteFile(SmbFile file){
        try {
            if (file != null && file.exists()){
                if (file.isDirectory()) {
                    SmbFile[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                }
                file.delete();
            }else{
                MyLog.e(TAG, "DeleteFile: null parameter");
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.v(TAG, "DeleteFile Error >>> " + e.getMessage());
        }
    }

    /**
     * Returns the path ProductInfoDao gives for the current product's type. It returns null when
     * there is no current product or type, or when the database call throws; the database is
     * closed in finally either way.
     */
    private String getFirmware() {
        String url = null;
        ProductInfo productInfo = SharedPreferencesHelper.getCurrentProduct(getApplication());
        if (productInfo == null || productInfo.type == null) {
            return url;
        }
        ProductInfoDao productInfoDao = null;
        try {
            productInfoDao = new ProductInfoDao(getApplication());
            url = productInfoDao.getUrl(productInfo.type);
            MyLog.i(TAG, "getFirmwareUrl >> url: " + url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (productInfoDao != null) {
                productInfoDao.closeDb();
            }
        }
       return url;
    }

    /**
     * Takes 0 or 1 as sent by onOperationSwitch. When isTfcard is true but existTfcard is false,
     * it only shows the enable_sd_card toast and sends no request.
     */
    private void setCardwork(final int switchStatus) {
        MyLog.d(TAG,"switchStatus = " + switchStatus
                + "   isTfcard = " + MyMainActivity.getGlobalConfig().isTfcard
                + " existTfcard =" + MyMainActivity.getGlobalConfig().existTfcard);
        if(MyMainActivity.getGlobalConfig().isTfcard && !MyMainActivity.getGlobalConfig().existTfcard) {
            AndroidUtils.showCenterToast(getApplicationContext(), R.string.enable_sd_card);
        } else {
            try {
                HttpConnection.setCardwork(this, switchStatus,
                        new AsyncHttpResponseHandler() {
                            boolean isSuccess = false;

                            @Override
                            public void onStart() {
                                super.onStart();
                                showProgressDialog(R.string.switching);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] responseBody) {
                                String response = new String(responseBody);
                                MyLog.d(TAG, "setCardwork onSuccess response" + response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // getInt throws when "status" is missing or not convertible to
                                    // an int. That exception is caught here, so isSuccess stays
                                    // false and onFinish shows switch_fail.
                                    int status = jsonObject.getInt("status");
                                    if (status == 0) {
                                        isSuccess = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                MyLog.d(TAG, "setCardwork onFailure, statusCode:" + statusCode
                                        + " "+ error.getMessage());
                            }

                            @Override
                            public void onFinish() {
                                MyLog.d(TAG, "setCardwork onFinish");
                                // On success, switchStatus 1 waits 2000 ms with the progress
                                // dialog still up and then calls onSwitchMode(1). switchStatus 0
                                // leaves the dialog up and hands over to checkMountStatus, which
                                // hides it once the device reports status 0.
                                if (isSuccess) {
                                    if(switchStatus == 1) {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                onSwitchMode(1);
                                            }
                                        }, 2000);
                                    } else {
                                        checkMountStatus();
                                    }
                                } else {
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
     * This polls every 2000 ms with no attempt limit until the device answers "status" 0. Failures
     * and unparsable replies both lead to another attempt. The loop ends through onSwitchMode(0),
     * or once the screen is finishing.
     */
    private void checkMountStatus() {
        // Each attempt builds a new handler, so isSuccess starts false on every poll and a result
        // from an earlier round cannot carry over.
        try {
            HttpConnection.getMountStatus(this,
                    new AsyncHttpResponseHandler() {
                        private boolean isSuccess = false;
                        @Override
                        public void onStart() {
                            MyLog.d(TAG, "getMountStatus onStart");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            String response = new String(responseBody);
                            MyLog.d(TAG, "getMountStatus onSuccess response" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int status = jsonObject.getInt("status");
                                if (status == 0) {
                                    isSuccess = true;
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            MyLog.d(TAG, "getMountStatus onFailure, statusCode:" + statusCode
                                    + " "+ error.getMessage());
                        }

                        @Override
                        public void onFinish() {
                            // While polling continues, the progress dialog from setCardwork stays
                            // visible. When isFinishing is true, no further attempt is scheduled
                            // and the dialog is not hidden here.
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
            // If starting the request throws, the exception is logged and no retry is posted, so
            // polling stops at this point.
            e.printStackTrace();
            MyLog.e(TAG, "getMountStatus exception " + e.getMessage());
        }
    }
    /**
     * Updates the shared global config first, then finishes this screen; both mode-switch paths
     * end here.
     */
    private void onSwitchMode(int modeType){
        MyMainActivity.getGlobalConfig().switchMode(modeType);
        finish();
    }
}
