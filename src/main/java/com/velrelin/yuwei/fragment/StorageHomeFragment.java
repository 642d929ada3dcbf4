/*
 * Drives a storage home screen with two panels: the phone's external storage and a networked box's
 * disk space. On view creation it sets global jcifs SMB properties, opens an SMB connection, asks
 * the media scanner to rescan external storage and fills the local panel from StatFs. On resume
 * and on firmware events it runs a bounded retry check of the box connection. Once the box is
 * reachable and its card loaded, it fetches a JSON space report over HTTP, parses it into a
 * StorageSpaceInfo held in a field, and redraws the remote panel on the UI thread. Taps open list
 * or disk screens, the remote one only when the report counts inserted disks.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.activity.StorageDisksActivity;
import com.velrelin.yuwei.activity.StorageListActivity;
import com.velrelin.yuwei.activity.service.ScanAllFileService;
import com.velrelin.yuwei.event.FirmWareEvent;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.listener.OnFinishListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.SpaceInfo;
import com.velrelin.yuwei.model.StorageSpaceInfo;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jcifs.Config;

import me.yokeyword.fragmentation.SupportFragment;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageHomeFragment extends SupportFragment {
    private static final String TAG = StorageHomeFragment.class.getSimpleName();
    protected Activity mActivity;
    private static final int RETRY_MAX_COUNT = 2;
    private static final int BROADCAST_RETRY_MAX_COUNT = 2;
    private int broadcastCount = 0;
    /**
     * Counter for checkDeviceState passes; once it exceeds RETRY_MAX_COUNT, each further call only
     * redraws the remote panel until a good check or WIFI_CONNECTED resets it to 0.
     */
    private int retryCount = 0;
    private View mRootView;

    private RelativeLayout rlLocalStorage = null;
    private RelativeLayout rlCloudStorage = null;
    private TextView tvLocalStorageSpaceValue = null;
    private TextView tvCloudStorageSpaceValue = null;
    private TextView tvCloudStorageUsbNum = null;
    private TextView tvLocalStoragePicture = null;
    private TextView tvLocalStorageVideo = null;
    private TextView tvLocalStorageAudio = null;
    private TextView tvLocalStorageDoc = null;
    private ProgressBar pgLocalSpace = null;
    private ProgressBar pgCloudSpace = null;
    /**
     * Shared all-default instance used before any report arrives and after a parse failure, so the
     * remote panel and the click handler read a non-null value wherever this code assigns it.
     */
    private StorageSpaceInfo mEmptyStorageSpaceInfo = new StorageSpaceInfo();
    private StorageSpaceInfo mStorageSpaceInfo = mEmptyStorageSpaceInfo;
    
    @SuppressLint("ValidFragment")
    public StorageHomeFragment(Context context) {
        
    }

    public StorageHomeFragment() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(TAG, "-onCreateView-");
        // jcifs properties are set before init, since init leads to initData opening the SMB
        // connection.
        initJcifsConfig();
        // mActivity must be set before later calls such as checkDeviceState and
        // updateWirelessFlashSize use it.
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_storage_home, container, false);
        // Registered here and unregistered in onDestroyView, so firmware events reach only a live
        // view.
        EventBus.getDefault().register(this);
        init();
        return mRootView;
    }
    
    /**
     * jcifs Config properties are process-wide, so these settings apply to every SMB connection
     * made after this call, not only this fragment's.
     */
    private void initJcifsConfig(){
        Config.setProperty("jcifs.smb.lmCompatibility", "2");
        Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
        Config.setProperty("jcifs.util.loglevel", "0");
        Config.setProperty("jcifs.resolveOrder", "DNS,WINS");
        Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
        Config.setProperty("jcifs.smb.client.listCount", "100");
    }

    private void init() {
        rlLocalStorage = (RelativeLayout) mRootView.findViewById(R.id.rl_local_storage);
        rlCloudStorage = (RelativeLayout) mRootView.findViewById(R.id.rl_cloud_storage);
        tvLocalStorageSpaceValue = (TextView) mRootView.findViewById(R.id.tv_local_storage_space_value);
        tvCloudStorageSpaceValue = (TextView) mRootView.findViewById(R.id.tv_cloud_storage_space_value);
        tvCloudStorageUsbNum = (TextView) mRootView.findViewById(R.id.tv_cloud_storage_usb_num);
        tvLocalStoragePicture = (TextView) mRootView.findViewById(R.id.tv_local_storage_picture);
        tvLocalStorageVideo = (TextView) mRootView.findViewById(R.id.tv_local_storage_video);
        tvLocalStorageAudio = (TextView) mRootView.findViewById(R.id.tv_local_storage_audio);
        tvLocalStorageDoc = (TextView) mRootView.findViewById(R.id.tv_local_storage_doc);
        pgLocalSpace = (ProgressBar) mRootView.findViewById(R.id.pg_local_space);
        pgCloudSpace = (ProgressBar) mRootView.findViewById(R.id.pg_cloud_space);
        
        // All six views share one listener, which branches on the view id.
        rlLocalStorage.setOnClickListener(onClickListener);
        rlCloudStorage.setOnClickListener(onClickListener);
        tvLocalStoragePicture.setOnClickListener(onClickListener);
        tvLocalStorageVideo.setOnClickListener(onClickListener);
        tvLocalStorageAudio.setOnClickListener(onClickListener);
        tvLocalStorageDoc.setOnClickListener(onClickListener);
        
        initData();
    }

    private void initData() {
        MyLog.d(TAG, "initData => ");
        // Opens the SMB link to the host and port in GlobalConsts; resetSmbConnect later reopens
        // it only when the host changes.
        SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        updataMedia();
        // The local panel is filled once here, not on resume, so it shows the figures from view
        // creation.
        readSDCard();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetSmbConnect();
        checkDeviceState();
    }
    
    public void resetSmbConnect() {
        // Compares the host SmbBuilder last connected to with the current global host; equal hosts
        // skip the reconnect.
        if (!SmbBuilder.HOSTNAME.equals(GlobalConsts.HOSTNAME)) {
            SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        }
    }
    
    private void checkDeviceState() {
        MyLog.d(TAG, "checkDeviceState retryCount = " + retryCount);
        // Counts every pass, including the recursive ones from checkProductInfo's callback.
        // Example from 0: the first pass makes it 1, a retry makes it 2, the next makes it 3,
        // which exceeds 2, so only updateStatePage runs and the recursion stops.
        retryCount++;
        if (retryCount > RETRY_MAX_COUNT) {
            updateStatePage();
        } else {
            MyLog.d(TAG, "connectedWireless =======>>> " + MyMainActivity.getGlobalConfig().connectedWireless
                     + "  sn = " + MyMainActivity.getGlobalConfig().sn);
            // The box counts as reachable only when there is a wireless connection and a serial
            // number that SharedPreferencesHelper accepts.
            if (MyMainActivity.getGlobalConfig().connectedWireless && SharedPreferencesHelper.snIsValid(mActivity, MyMainActivity.getGlobalConfig().sn)) {
                MyLog.d(TAG, "connectedWireless == " + MyMainActivity.getGlobalConfig().connectedWireless
                         + " loadedTfcard = " + MyMainActivity.getGlobalConfig().loadedTfcard);
                // A good check clears the counter so the next resume or event gets a fresh set of
                // tries.
                retryCount = 0;
                updateStatePage();
                // Remote space is fetched only when the card is loaded; otherwise updateStatePage
                // above has already redrawn the panel from the held info.
                if(MyMainActivity.getGlobalConfig().loadedTfcard){
                    getSpaceNew();
                }
            } else {
                // The callback re-enters checkDeviceState whatever the outcome, so the counter
                // alone ends the loop; it hands false back to checkProductInfo.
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

    private void updateStatePage() {
        // Redraws from the held info only when no card is loaded; with a card loaded, getSpaceNew
        // redraws after its reply arrives.
        if (!MyMainActivity.getGlobalConfig().loadedTfcard) {
            updateWirelessFlashSize();
        }
    }
    
    @Subscribe
    public void onEventMainThread(final FirmWareEvent firmWareEvent) {
        if (firmWareEvent.getEvent() == FirmWareEvent.Event.IS_LOADED_TF_CARD) {
            // The box's card state is known: its space is fetched once the card is loaded.
            checkDeviceState();
        } else if (firmWareEvent.getEvent() == FirmWareEvent.Event.WIFI_DISCONNECT) {
            // On disconnect the panel is redrawn from whatever info is held, and the retry counter
            // is left as it is.
            updateStatePage();
        } else if (firmWareEvent.getEvent() == FirmWareEvent.Event.WIFI_CONNECTED) {
            // Waits 500 ms before checking and resets the counter first, so a fresh connection
            // always gets its full set of tries.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "-WIFI_CONNECTED-");
                    retryCount = 0;
                    checkDeviceState();
                }
            }, 500);
        }
    }

    /**
     * Created on the thread that builds the fragment, so runnables posted to it run on that
     * thread's looper; handleMessage adds nothing to the base class.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void getSpaceNew() {
        try {
            HttpConnection.getStorageSize(mActivity,
                    new AsyncHttpResponseHandler() {

                        @Override
                        @SuppressLint("UseValueOf")
                        public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {
                            // Decoded with the platform default charset.
                            String result = new String(responseBody);
                            MyLog.d(TAG, "onSuccess response : " + result);

                            try {
                                // getInt and getLong throw JSONException when a key is missing or
                                // not numeric, which lands in the catch below.
                                JSONObject jsonObject = new JSONObject(result);
                                int status = jsonObject.getInt("status");
                                long totalSpace = jsonObject
                                        .getLong("total_size");
                                long usedSpace = jsonObject
                                        .getLong("total_used");
                                // A report with used above total is treated as unusable: both
                                // become 0, so updateWirelessFlashSize shows 0/0. Example:
                                // total_size 4000 with total_used 5000 gives 0 and 0.
                                if (usedSpace > totalSpace) {
                                    usedSpace = totalSpace = 0;
                                }

                                // Both values are scaled by 1024 before storing, so total_size
                                // 2048 becomes 2097152; the casts change nothing, since the
                                // product is already long.
                                long total = (long) (totalSpace * 1024L);
                                long used = (long) (usedSpace * 1024L);
                                mStorageSpaceInfo = new StorageSpaceInfo();
                                mStorageSpaceInfo.setStatus(status);
                                mStorageSpaceInfo.setTotalSize(total);
                                mStorageSpaceInfo.setTotalUsed(used);
                                
                                // All four keys must be present: getJSONArray throws when one is
                                // missing, and the catch below drops the whole report in favour of
                                // the empty info.
                                JSONArray usb0Array  = jsonObject.getJSONArray("usb_interface0_info");
                                JSONArray usb1Array  = jsonObject.getJSONArray("usb_interface1_info");
                                JSONArray usb2Array  = jsonObject.getJSONArray("usb_interface2_info");
                                JSONArray usb3Array  = jsonObject.getJSONArray("usb_interface3_info");

                                mStorageSpaceInfo.setUsbInterface0Info(getSpaceList(usb0Array));
                                mStorageSpaceInfo.setUsbInterface1Info(getSpaceList(usb1Array));
                                mStorageSpaceInfo.setUsbInterface2Info(getSpaceList(usb2Array));
                                mStorageSpaceInfo.setUsbInterface3Info(getSpaceList(usb3Array));
                                // Called from the HTTP callback, so updateWirelessFlashSize pushes
                                // the redraw to the UI thread.
                                updateWirelessFlashSize();
                            } catch (Exception e) {
                                e.printStackTrace();
                               	// Any parse error replaces the partly filled info with the shared
                               	// empty one, so the panel shows 0/0 instead of mixed values.
                               	mStorageSpaceInfo = mEmptyStorageSpaceInfo;
                                updateWirelessFlashSize();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {
                            // A failed request only logs; the panel keeps whatever info it drew
                            // before.
                            MyLog.d(TAG, "onFailure, statusCode:" + statusCode
                                    + " " + error.getMessage());
                        }
                    });
        } catch (Exception e) {
            // Catches exceptions thrown while starting the request; errors after that arrive in
            // the callbacks above.
            MyLog.d(TAG, "getFlashSize Exception : " + e.getMessage());
        }
    }
    
    private List<SpaceInfo> getSpaceList(JSONArray jsonArray) {
        List<SpaceInfo> spaceInfoList = new ArrayList<SpaceInfo>();
        // Each entry is parsed on its own, so an entry missing a key is skipped and the rest are
        // kept. For example, three entries with the second lacking path yield a list of two, and
        // an empty array yields an empty list.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject job = jsonArray.getJSONObject(i);
                SpaceInfo spaceInfo = new SpaceInfo();
                spaceInfo.setName(job.getString("name"));
                spaceInfo.setPath(job.getString("path"));
                // Sizes use the same 1024 scaling as the report totals.
                spaceInfo.setTotal((long) (job.getLong("total") * 1024L));
                spaceInfo.setUsed((long) (job.getLong("used") * 1024L));
                spaceInfoList.add(spaceInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return spaceInfoList;
    }

    private void updataMedia() {
        MyLog.d(TAG, "updataMedia SDK_INT : " + Build.VERSION.SDK_INT);
        // API 19 and above send a scan request for the storage root; older versions broadcast
        // ACTION_MEDIA_MOUNTED for it instead.
        if (Build.VERSION.SDK_INT >= 19) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            MyLog.d(TAG, "updataMedia path: " + Environment.getExternalStorageDirectory().getAbsolutePath());
            Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
            mediaScanIntent.setData(contentUri);
            this.getActivity().sendBroadcast(mediaScanIntent);
        } else {
            this.getActivity().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                            + Environment.getExternalStorageDirectory())));
        }
    }

    private void readSDCard() {
        String state = Environment.getExternalStorageState();
        // Runs only when external storage is mounted; otherwise the local panel keeps its layout
        // values.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize(); // 块大小
            long blockCount = sf.getBlockCount(); // 总块数
            long availCount = sf.getAvailableBlocks(); // 可用块数
            long total = blockSize * blockCount; //长整型 
            long avail = availCount * blockSize;
            // Progress is the used share as a truncated percentage. Example: 4096-byte blocks,
            // 1000000 in total and 250000 free give total 4096000000, avail 1024000000 and
            // progress (1 - 0.25) * 100 = 75.
            long progress = (long)((1 - (float) avail / (float) total) * 100);
            pgLocalSpace.setProgress((int)progress);
            // The text shows total space, then free space, both formatted by StringUtils.
            tvLocalStorageSpaceValue.setText(StringUtils.formetFileSize(total) + "/" + StringUtils.formetFileSize(avail));
        }
    }
    
    protected void updateWirelessFlashSize() {
        // Posted to the UI thread because callers include the HTTP callback; it needs mActivity,
        // which onCreateView sets.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStorageSpaceInfo != null) {
                	long total = mStorageSpaceInfo.getTotalSize();
                	long used = mStorageSpaceInfo.getTotalUsed();
                    
                	// A zero total, from the empty info or a rejected report, shows 0/0 and a disk
                	// count of 0 without asking the info for its count.
                	if (total == 0) {
                	    pgCloudSpace.setProgress(0);
                        tvCloudStorageSpaceValue.setText("0/0");
                        tvCloudStorageUsbNum.setText("插入盘数量 0");
            		} else {
            		    // Used share as a truncated percentage: used 300 of total 1000 gives 30.
            		    // The text then shows total and free space, where free is total minus
            		    // used.
            		    long progress = (long)(((float) used / (float) total) * 100);
            		    pgCloudSpace.setProgress((int)progress);
            		    tvCloudStorageSpaceValue.setText(StringUtils.formetFileSize(total) + "/" + StringUtils.formetFileSize(total - used));
            			tvCloudStorageUsbNum.setText("插入盘数量 " + mStorageSpaceInfo.getInsertNum());
            		}
                }
            }

        });
    }
    
    protected void gotoStorageListPage(FileCategoryHelper.FileCategory categoryType, boolean isSmb) {
        // StorageListActivity receives the category and whether the source is SMB; each call in
        // this fragment passes false.
        Intent mIntent = new Intent(mActivity, StorageListActivity.class);
        mIntent.putExtra("FILE_CATEGORY", categoryType);
        mIntent.putExtra("IS_SMB", isSmb);
        mActivity.startActivity(mIntent);
    }
    
    public View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The local panel opens the full list, and the four text views each open one
                // category.
                case R.id.rl_local_storage:{
                    gotoStorageListPage(FileCategoryHelper.FileCategory.All, false);
                    break;
                }
                case R.id.tv_local_storage_picture:{
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Picture, false);
                    break;
                }
                case R.id.tv_local_storage_video:{
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Video, false);
                    break;
                }
                case R.id.tv_local_storage_audio:{
                	gotoStorageListPage(FileCategoryHelper.FileCategory.Music, false);
                    break;
                }
                case R.id.tv_local_storage_doc:{
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Doc, false);
                    break;
                }
                case R.id.rl_cloud_storage:{
                    // The disk screen opens only when the held report counts at least one inserted
                    // disk, and it receives that whole report as an extra; otherwise a short toast
                    // is shown.
                    if (mStorageSpaceInfo.getInsertNum() > 0) {
                        Intent mIntent = new Intent();
                        mIntent.setClass(getActivity(), StorageDisksActivity.class);
                        mIntent.putExtra("STORAGE_SPACE_INFO", mStorageSpaceInfo);
                        startActivity(mIntent);
                    } else {
                        Toast.makeText(getActivity(), "请搭配星禾系列智能u盘巢使用", Toast.LENGTH_SHORT).show();
                    }
                     break;
                }
                default:
                    break;
            }
        }
    };
    
    @Override
    public void onDestroyView() {
        // Stops ScanAllFileService and unregisters from EventBus before the base teardown,
        // matching the register call in onCreateView.
        ScanAllFileService.stopService(mActivity);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
