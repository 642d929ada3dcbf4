/*
 * Browses the files of an SMB-shared device, listing either one directory or every file of a
 * category. Each refresh passes through checkDeviceState, which counts attempts and waits on a
 * product-info check until the wireless connection and device serial are confirmed. It then either
 * loads a directory (database first, then a .filelist index on the share, then a live listing) or
 * reads a category from the database or from a scan service whose progress returns through
 * ScanFileReceiver. After more than two failed checks it sends a UDP probe, and a valid reply sets
 * a new host address and reruns initData on the handler's thread. retryCount, broadcastCount,
 * scanMode and mAlbumList are shared by these paths, while connection and card state live in the
 * global config.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.activity.service.InfosService;
import com.velrelin.yuwei.activity.service.ScanAllFileService;
import com.velrelin.yuwei.activity.service.ScanFileService;
import com.velrelin.yuwei.event.CustomizeEvent;
import com.velrelin.yuwei.event.FirmWareEvent;
import com.velrelin.yuwei.filter.CustomFileFilter;
import com.velrelin.yuwei.httpd.NanoStreamer;
import com.velrelin.yuwei.listener.OnFinishListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.model.PathInfo;
import com.velrelin.yuwei.stream.HttpUtil;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.CheckTypeUtils;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.wifi.GetBroadAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jcifs.smb.CustomSmbFile;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Supplies the SMB-specific hooks of StorageBaseFragment: the device key, titles, media lists and
 * the refresh callbacks that start the device check.
 */
public class SmbStorageFileFragment extends StorageBaseFragment {

    private static final String TAG = SmbStorageFileFragment.class.getSimpleName();

    /**
     * Created in initData; it filters the live SMB directory listing and is passed to
     * FileInfo.getFileInfo for each child, so it is null until initData has run.
     */
    private CustomFileFilter fileFilter;

    // 底部加载中视图
    private View footerView;

    /**
     * Counts UDP discovery attempts and is reset only when a device check succeeds; with the limit
     * of 2 and the <= test in sendBroadcast, at most three probes go out between successes.
     */
    private int broadcastCount = 0;
    /**
     * Counts checkDeviceState calls since the last reset. Pull-to-refresh, a view reset, a card or
     * mode change, a successful check and a discovered address all set it back to zero.
     */
    private int retryCount = 0;
    private static final int RETRY_MAX_COUNT = 2;
    private static final int BROADCAST_RETRY_MAX_COUNT = 2;

    /**
     * Optional sub-folder under the SMB root, empty by default; when set, initData appends it to
     * the root path and getTitle shows it at the root.
     */
    private String mUsbRootPath = "";
    /**
     * Holds the last ScanAllFileService code reported to ScanFileReceiver; scanWireless starts a
     * full scan only while it is 0, which is the initial value and the value after SCAN_ERROR.
     */
    private int scanMode = 0;

    public SmbStorageFileFragment() {
    }

    /**
     * When Android recreates the fragment it uses the empty constructor, so mUsbRootPath keeps its
     * empty default and the plain SMB root is shown.
     */
    @SuppressLint("ValidFragment")
    public SmbStorageFileFragment(String usbRootPath) {
        mUsbRootPath = usbRootPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Marks the base fragment as SMB-backed before the base class builds the view.
        setSmb(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * initData registered this fragment with EventBus and scanWireless may have started
     * ScanAllFileService; both are undone here before the base class tears down the view.
     */
    @Override
    public void onDestroyView() {
        // 释放EventBus
        EventBus.getDefault().unregister(this);
        // 停止ScanAllFileService服务
        ScanAllFileService.stopService(mActivity);
        super.onDestroyView();
    }

    /**
     * The SMB connection is reset before resetSmbView so that a refresh requested through the
     * global flag goes to the current host.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 开始监控设备和sd卡状态信息
        InfosService.startService(getActivity());
        resetSmbConnect();
        resetSmbView();
    }

    /**
     * Pairs with onResume so the status service runs only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        //停止监控设备和sd卡状态信息
        InfosService.stopService(getActivity());
    }

    @Override
    public void updateTabView() {
        updateOperationPanel();
    }

    /**
     * Builds the root from SmbBuilder plus the optional sub-folder, for example root R and
     * mUsbRootPath "usb1" give "R/usb1", sets it as the path, registers for events and reapplies
     * the current category.
     */
    @Override
    public void initData() {
        MyLog.d(TAG, "initData => ");
        // 文件过滤器
        fileFilter = new CustomFileFilter();
        String rootPath = SmbBuilder.getRootPath();
        if (!TextUtils.isEmpty(mUsbRootPath)) {
            rootPath = rootPath + "/" + mUsbRootPath;
        }
        MyLog.d(TAG, "rootPath = " + rootPath);
        setPath(rootPath, rootPath);

        // 注册EventBus (initData runs again after a UDP rediscovery)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        setFileCategory(getCurrentCategory());
    }

    @Subscribe
    public void onEventMainThread(CustomizeEvent event) {
    }

    /**
     * On a Wi-Fi disconnect it shows a toast and finishes the host activity unless the activity is
     * gone or already finishing; the SD card event is only logged.
     */
    @Subscribe
    public void onEventMainThread(FirmWareEvent event) {
        if (event.getEvent() == FirmWareEvent.Event.WIFI_DISCONNECT) {
            if (getActivity() == null || getActivity().isFinishing()) {

            } else {
                Toast.makeText(getContext(), getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        } else if (event.getEvent() == FirmWareEvent.Event.IS_LOADED_TF_CARD) {
            // 设备sd卡状态信息
            MyLog.d(TAG, "--IS_LOADED_TF_CARD--" + event.isLoadedTfcark());
            if (getActivity() == null || getActivity().isFinishing()) {

            } else {
                if (!event.isLoadedTfcark()) {

                } else {

                }
            }
        }
    }

    /**
     * A null path is ignored; otherwise the list view is prepared first and the files are loaded
     * only after checkDeviceState has confirmed the device.
     */
    @Override
    public void onRefreshFileList(String path) {
        if (path != null) {
            MyLog.d(TAG, "loading file path = " + path);
            // 加载SMB设备目录
            initListView(path);
            // 检测设备状态
            checkDeviceState(false, path);
        }
    }

    /**
     * Clearing the database records for the path or category first keeps loadFiles and scanFiles
     * from serving cached data, and passing true to checkDeviceState also makes scanFiles bypass
     * the database and restart its scan.
     */
    @Override
    public void onPullToRefreshFileList(String path) {
        retryCount = 0;
        MyLog.d(TAG, "onPullToRefreshFileList path = " + path);
        // 更新文件列表信息
        filelistUpdate(path);
        // 删除数据库数据信息
        deleteFileRecord(path);
        // 禁用上拉加载控件
        setEnabled(false);
        // 检测设备状态信息
        checkDeviceState(true, path);
    }

    // 目录切换
    private void resetSmbView() {
        // The global flag is cleared as it is consumed, so each request causes exactly one refresh
        // with a fresh retry budget.
        if (MyMainActivity.getGlobalConfig().resetSbmView){
            retryCount = 0;
            MyMainActivity.getGlobalConfig().resetSbmView = false;
            refreshFileList();
        }
    }

    /**
     * Acts only on a change of the card state: it stores the new value globally and refreshes with
     * a fresh retry budget, so repeated identical reports do nothing.
     */
    @Override
    public void setExistTfcard(boolean loadedTfcard) {
        // 检查设备是否挂载SD卡
        boolean result = (MyMainActivity.getGlobalConfig().loadedTfcard != loadedTfcard);
        if (result) {
            retryCount = 0;
            MyMainActivity.getGlobalConfig().loadedTfcard = loadedTfcard;
            refreshFileList();
        }
    }

    /**
     * Same pattern as setExistTfcard: only a different work mode is stored and triggers a refresh.
     */
    @Override
    public void setWorkMode(int mode) {
        boolean result = (MyMainActivity.getGlobalConfig().workMode != mode);
        if (result) {
            retryCount = 0;
            MyMainActivity.getGlobalConfig().workMode = mode;
            refreshFileList();
        }
    }

    @Override
    public void resetSmbConnect() {
        // Reconnects only when the host SmbBuilder uses differs from the globally configured one,
        // so an unchanged host keeps its connection.
        if (!SmbBuilder.HOSTNAME.equals(GlobalConsts.HOSTNAME)) {
            SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        }
    }

    /**
     * Traced from retryCount 0 while the device is unconfirmed: the calls raise it to 1 and 2 and
     * each asks checkProductInfo, whose callback calls this method again; the third call raises it
     * to 3, which is over RETRY_MAX_COUNT, so the page is switched to its disconnected state and a
     * UDP probe is sent.
     */
    private void checkDeviceState(final boolean isPullToRefresh, final String path) {
        MyLog.d(TAG, "checkDeviceState isPullToRefresh = " + isPullToRefresh + " retryCount = " + retryCount);
        retryCount++;
        if (retryCount > RETRY_MAX_COUNT) {
            // 更新页面状态信息
            updateStatePage();
            // 隐藏导航
            showNavigation(false);
            // 更新操作面板
            updateActionPanel(false);
            // 重置连接段TAB页面显示的内容界面
            resetView(path);
            // UDP广播查找设备地址
            sendBroadcast();
            return;
        }
        // 连接为WIFI连接
        MyLog.d(TAG, "connectedWireless = " + MyMainActivity.getGlobalConfig().connectedWireless + "  sn = " + MyMainActivity.getGlobalConfig().sn);
        // Success needs both the wireless flag and a serial number accepted by
        // SharedPreferencesHelper; both counters are reset so later failures get a full retry and
        // broadcast budget.
        if (MyMainActivity.getGlobalConfig().connectedWireless && SharedPreferencesHelper.snIsValid(mActivity, MyMainActivity.getGlobalConfig().sn)) {
            MyLog.d(TAG, "connectedWireless == " + MyMainActivity.getGlobalConfig().connectedWireless);
            retryCount = 0;
            broadcastCount = 0;
            updateStatePage();
            // sd卡连接
            if (MyMainActivity.getGlobalConfig().loadedTfcard) {
                // Files are loaded only with an SD card present; without one the view is reset and
                // navigation hidden, but the action panel is enabled in both cases.
                refreshFiles(isPullToRefresh, path);
                showNavigation(true);
            } else {
                 // 重置连接段TAB页面显示的内容界面 
                resetView(path);
                showNavigation(false);
            }
            // 更新操作面板
            updateActionPanel(true);
        } else {
            // Each round trip through checkProductInfo uses one retry, because the callback
            // re-enters checkDeviceState, which increments retryCount again.
            MyMainActivity.FILE_LIST.checkProductInfo(new OnFinishListener() {
                @Override
                public boolean onFinish(String... params) {
                    checkDeviceState(isPullToRefresh, path);
                    return false;
                }
            });
        }
    }

    // 更新页面内容
    private void updateStatePage() {
        // 连接为WIFI连接状态
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            // The title is updated in both branches; in wireless mode showEmptyView(false) is
            // called only when the device reports a card slot without a loaded card, while in the
            // other branch pull-to-refresh is enabled and showEmptyView(false) is always called.
            updateNavigationTitle();
            if (MyMainActivity.getGlobalConfig().isTfcard && !MyMainActivity.getGlobalConfig().loadedTfcard) {
                showEmptyView(false);
            }
            MyLog.d(TAG, "getCurrentCategory = " + getCurrentCategory());
            if (getCurrentCategory() != FileCategoryHelper.FileCategory.All) {

            } else {

            }
        } else {
            updateNavigationTitle();
            // PullToFreshListView是否启用
            setPullToRefreshEnabled(true);
            showEmptyView(false);
        }
    }

    // 扫描SMB服务设备文件信息
    private void scanWireless() {
        // Any running full scan is stopped before a new one starts, so only one ScanAllFileService
        // reports to a new ScanFileReceiver.
        if (scanMode == 0) {
            // 停止文件扫描
            ScanAllFileService.stopService(mActivity);
            // ScanFileReceiver扫描文件
            ScanAllFileService.startService(mActivity, getDevice(), mRootPath, new ScanFileReceiver(new Handler()));
        }
    }

    /**
     * The All category browses one directory through loadFiles and hides the footer spinner; other
     * categories go through scanFiles, where SCAN_START shows the spinner.
     */
    private void refreshFiles(final boolean isPullToRefresh, final String path) {
        if (isAllCategory()) {
            loadFiles(isPullToRefresh, path);
            footerLoading(false);
        } else {
            scanFiles(isPullToRefresh, getCurrentCategory());
        }
    }

    // 加载目录文件：优先读取数据库，其次读取.filelist，最后遍历目录
    private void loadFiles(final boolean isPullToRefresh, final String path) {
        // Runs on the FILE_LIST executor because every step below may do SMB network I/O; the
        // scroll position is computed first and handed to updateListView.
        MyMainActivity.FILE_LIST.submit(new Runnable() {
            @Override
            public void run() {
                final String filepath = path;
                int pos = computeScrollPosition(filepath);
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                boolean status = false;
                CustomSmbFile smbfile = null;
                try {
                    // Database records for this device and path are used first, skipping files
                    // that FILE_LIST reports as being moved.
                    if (fileInfoDao.isHasInfo(getDevice(), filepath)) {
                        MyLog.d(TAG, "loadFiles from DB ");
                        try {
                            List<FileInfo> fileInfoList = fileInfoDao.getInfos(getDevice(), filepath);
                            for (FileInfo info : fileInfoList) {
                                if (!MyMainActivity.FILE_LIST.isMoveFile(info.filePath)) {
                                    fileList.add(info);
                                }
                            }
                            status = true;
                        } catch (Exception e) {
                            MyLog.e(TAG, e.getMessage());
                        }
                    }
                    // Falls through to the share when the database read failed or gave nothing,
                    // including when every record was filtered out as moved.
                    if (!status || fileList.isEmpty()) {
                        MyLog.d(TAG, "loadFiles =4 " + filepath);
                        // Each line of the .filelist index is parsed against the directory path;
                        // lines that give null are skipped and the reader is closed even when a
                        // line throws.
                        smbfile = SmbBuilder.getCustomSmbFile(filepath + File.separator + ".filelist");
                        MyLog.d(TAG, "smbfile = " + smbfile.getPath());
                        MyLog.d(TAG, "loadFiles =5 " + filepath);
                        if (smbfile.exists() && smbfile.isFile()) {
                            MyLog.d(TAG, "loadFiles =6 " + filepath);
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(new SmbFileInputStream(smbfile), "UTF-8"));
                            try {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    MyLog.d(TAG, "line = " + line);
                                    FileInfo lFileInfo = FileInfo.getFileInfo(filepath, line);
                                    if (lFileInfo != null) {
                                        fileList.add(lFileInfo);
                                    }
                                }
                            } finally {
                                reader.close();
                            }
                        }

                        // The directory is listed live only when the index is missing or yields no
                        // entries.
                        if (fileList.isEmpty()) {
                            //进入目录
                            smbfile = SmbBuilder.getCustomSmbFile(filepath + File.separator);
                            // This return still passes through the finally block: status is false
                            // unless the database read succeeded with an empty result, so the view
                            // is reset, or else an empty list is shown.
                            if (!smbfile.exists() || !smbfile.isDirectory()) {
                                // 目录不存在：不保存，保持当前状态
                                return;
                            }
                            // 遍历指定类型
                            SmbFile[] listFiles = smbfile.listFiles(fileFilter);
                            int size = listFiles.length;
                            MyLog.d(TAG, "child file size : " + size);
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    SmbFile child = listFiles[i];
                                    if (!MyMainActivity.FILE_LIST.isMoveFile(child.getPath())) {
                                        FileInfo lFileInfo = FileInfo.getFileInfo(child, fileFilter);
                                        if (lFileInfo != null) {
                                            fileList.add(lFileInfo);
                                        }
                                    }
                                }
                            }
                        }
                        // Only non-empty results from the index or the listing are cached,
                        // asynchronously through saveFiles, so the next visit reads the database
                        // while empty directories are listed again each time.
                        if (!fileList.isEmpty()) {
                            saveFiles(filepath, fileList);
                        }
                    }
                    // Success is marked even for an empty list, so an empty directory is shown
                    // rather than reset.
                    status = true;
                } catch (Exception e) {
                    // The connection of the file last opened is dropped; status keeps its value,
                    // so a failure after a successful database read still shows the partial list,
                    // otherwise the view is reset.
                    MyLog.e(TAG, e.getMessage());
                    if (smbfile != null) {
                        smbfile.disConnect();
                    }
                } finally {
                    if (status) {
                        // 上拉加载文件信息，并整理进行排序, 并更新PullToRefresh控制信息
                        updateListView(isPullToRefresh, fileList, filepath, pos);
                    } else {
                        // 重置连接段TAB页面显示的内容界面 
                        resetView(filepath);
                    }
                }
            }
        });
    }

    // 扫描Smb对应的ip下的目录，文件信息，就放到数据库中了
    private void scanFiles(final boolean isPullToRefresh, final FileCategoryHelper.FileCategory category) {
        MyLog.d(TAG, "scanFiles isPullToRefresh = " + isPullToRefresh + "   category = " + category + " getDevice = " + getDevice());
        // Cached category records are used only on a normal refresh; a pull-to-refresh or a
        // missing category always restarts the scan service.
        if (!isPullToRefresh && fileInfoDao.isHasInfo(getDevice(), mRootPath, category)) {
            // 文件已经扫描到数据库中了
            MyMainActivity.FILE_LIST.submit(new Runnable() {
                @Override
                public void run() {
                    ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                    boolean status = false;
                    try {
                        MyLog.d(TAG, "scanFiles from DB ");
                        try {
                            // Media categories are grouped into albums by parent directory, and
                            // each cached file is checked with exists() on the share, costing one
                            // SMB call per file, so deleted files drop out.
                            boolean isPictureCategory = isMediaCategory();
                            ArrayMap<String, List<FileInfo>> albumMap = null;
                            // 媒体列表
                            if (isPictureCategory) {
                                albumMap = new ArrayMap<String, List<FileInfo>>();
                            }
                            MyLog.d(TAG, "isPictureCategory = " + isPictureCategory + " category = " + category);
                            
                            // 获取相应的文件信息
                            List<FileInfo> fileInfoList = fileInfoDao.getInfos(getDevice(), mRootPath, category);
                            // startIndex and count only feed the log line below.
                            int startIndex = 0;
                            int count = fileInfoList.size();
                            for (FileInfo fileInfo : fileInfoList) {
                                startIndex++;
                                if (!MyMainActivity.FILE_LIST.isMoveFile(fileInfo.filePath)) {
                                    CustomSmbFile tempCustomSmbFile = SmbBuilder.getCustomSmbFile(fileInfo.filePath);
                                    MyLog.d(TAG, "fileInfo = " + fileInfo.fileName + "  " + fileInfo.filePath + "   startIndex = " + startIndex + " count = " + count);
                                    if (tempCustomSmbFile.exists()) {
                                        // 图片文件
                                        fileInfo.parentPath = StringUtils.getPathFromFilepath(fileInfo.filePath);
                                        if (isPictureCategory) {
                                            List<FileInfo> childrens = albumMap.get(fileInfo.parentPath);
                                            if (childrens == null) {
                                                childrens = new ArrayList<FileInfo>();
                                                albumMap.put(fileInfo.parentPath, childrens);
                                            }
                                            childrens.add(fileInfo);
                                        } else {
                                            // 其他多媒体信息
                                            fileList.add(fileInfo);
                                        }
                                    }
                                }
                            }
                            // Example: cached files a/1.jpg, a/2.jpg and b/3.jpg give two album
                            // entries, a with two children and b with one, each flagged as
                            // directory, SMB and album, with the parent's modified date or -1 when
                            // the parent is gone; for these categories fileList holds only albums.
                            if (isPictureCategory) {
                                // mAlbumList is replaced here and is later updated in place by
                                // ScanFileReceiver as scan batches arrive.
                                mAlbumList = new ArrayList<FileInfo>();
                                for (Map.Entry<String, List<FileInfo>> entry : albumMap.entrySet()) {
                                    FileInfo fileInfo = new FileInfo();
                                    CustomSmbFile tempParentSmbFile = SmbBuilder.getCustomSmbFile(entry.getKey());
                                    if (tempParentSmbFile.exists()) {
                                        fileInfo.modifiedDate = tempParentSmbFile.lastModified();
                                    } else {
                                        fileInfo.modifiedDate = -1;
                                    }
                                    fileInfo.filePath = entry.getKey();
                                    fileInfo.fileName = StringUtils.getNameFromFilepath(fileInfo.filePath);
                                    fileInfo.isDir = true;
                                    fileInfo.isSmb = true;
                                    fileInfo.isAlbum = true;
                                    fileInfo.childrens = entry.getValue();
                                    mAlbumList.add(fileInfo);
                                }
                                fileList.addAll(mAlbumList);
                            }
                            status = true;
                        } catch (Exception e) {
                            MyLog.e(TAG, e.getMessage());
                        }
                    } catch (Exception e) {
                        MyLog.e(TAG, e.getMessage());
                    } finally {
                        if (status) {
                            // Category views are not tied to one directory, so no path is given
                            // and the scroll position is 0.
                            updateListView(isPullToRefresh, fileList, null, 0);
                        } else {
                            resetView(null);
                        }
                    }
                }
            });
        } else {
            // The old albums are cleared so ScanFileReceiver rebuilds them from the new scan; the
            // view is reset right away and the results arrive in batches through addFiles.
            boolean isPictureCategory = isMediaCategory();
            if (isPictureCategory) {
                if (mAlbumList != null) {
                    mAlbumList.clear();
                }
            }
            startScanService(isPullToRefresh, category);
            // 重置连接段TAB页面显示的内容界面 
            resetView(null);
        }
    }

    /**
     * Nothing starts while the device serial is null; a previous category scan is stopped first,
     * and the category goes as its toString name, which ScanFileReceiver compares with the current
     * category.
     */
    private void startScanService(boolean isPullRefresh, FileCategoryHelper.FileCategory category) {
        String device = getDevice();
        MyLog.d(TAG, "startScanService .......device = " + device);
        if (device != null) {
            ScanFileService.stopService(mActivity);
            ScanFileService.startService(mActivity, device, mRootPath, category.toString(), isPullRefresh,
                    new ScanFileReceiver(new Handler()));
        }
    }

    /**
     * Fire-and-forget write through execute: the caller does not wait, and the records are keyed
     * by device serial and directory path, the same key loadFiles reads.
     */
    private void saveFiles(final String path, final ArrayList<FileInfo> list) {
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            @Override
            public void run() {
                fileInfoDao.addInfos(getDevice(), path, list);
            }
        });
    }

    /**
     * Deletes with the same key the current view reads: by directory path for All, otherwise by
     * category.
     */
    private void deleteFileRecord(String path) {
        if (isAllCategory()) {
            fileInfoDao.delete(getDevice(), path);
        } else {
            fileInfoDao.delete(getDevice(), getCurrentCategory());
        }
    }

    /**
     * The serial number in the global config keys all database records and scan services;
     * startScanService treats null as no device.
     */
    @Override
    public String getDevice() {
        return MyMainActivity.getGlobalConfig().sn;
    }

    /**
     * Always a new empty list: no shortcut paths are offered for SMB.
     */
    @Override
    public ArrayList<PathInfo> getCommonPaths() {
        ArrayList<PathInfo> infos = new ArrayList<PathInfo>();
        return infos;
    }

    /**
     * Collects every file whose MIME type starts with "image", in the order of getAllFileInfos.
     */
    @Override
    public ArrayList<String> getImages(String selectFilePath) {
        ArrayList<String> infos = new ArrayList<String>();
        for (FileInfo info : getAllFileInfos()) {
            String type = MimeUtils.getMimeType(info.filePath);
            if (type != null && type.startsWith("image")) {
                infos.add(info.filePath);
            }
        }
        return infos;
    }

    /**
     * The selected file comes first as an HTTP URL built from HttpUtil's address with the SMB
     * prefix removed, and the other audio files follow as their SMB paths.
     */
    public ArrayList<String> getAudios_b(String selectFilePath) {
        ArrayList<String> infos = new ArrayList<String>();
        StringBuffer url = new StringBuffer();
        url.append("http://");
        url.append(HttpUtil.IP);
        url.append(":");
        url.append(HttpUtil.PORT);
        url.append("/smb=");
        String filePath = SmbBuilder.removeSmbPrefix(selectFilePath);
        infos.add(url + filePath);
        MyLog.d(TAG, "infos = " + infos.get(0));
        for (FileInfo info : getAllFileInfos()) {
            String type = MimeUtils.getMimeType(info.filePath);
            MyLog.d(TAG, "info.filePath = " + info.filePath);
            if (type != null && type.startsWith("audio") && !selectFilePath.equals(info.filePath)) {
                infos.add(info.filePath);
            }
        }
        return infos;
    }

    @Override
    public ArrayList<String> getAudios(String selectFilePath) {
        ArrayList<String> infos = new ArrayList<String>();
        StringBuffer url = new StringBuffer();
        url.append("http://");
        url.append(NanoStreamer.INSTANCE().getIp());
        url.append(":");
        url.append(NanoStreamer.INSTANCE().getPort());
        url.append("/smb=");
        MyLog.d(TAG, "selectFilePath == " + selectFilePath);
        String filePath = selectFilePath;
        MyLog.d(TAG, "selectFilePath => " + filePath);
        infos.add(filePath);
        for (FileInfo info : getAllFileInfos()) {
            String type = MimeUtils.getMimeType(info.filePath);
            if (type != null && (type.startsWith("audio") || CheckTypeUtils.isAudio(info.filePath))
                    && !selectFilePath.equals(info.filePath)) {
                filePath = SmbBuilder.removeSmbPrefix(info.filePath);
                infos.add(url + StringUtils.encodeUTF8(filePath));
            }
        }
        return infos;
    }

    /**
     * Returns the first subtitle file whose path starts with the prefix, in getAllFileInfos order,
     * or null when none matches.
     */
    @Override
    public FileInfo getSubtitleFile(String prefix) {
        for (FileInfo info : getAllFileInfos()) {
            if (info.filePath.startsWith(prefix) && CheckTypeUtils.isSubtitles(info.fileName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * At the root the sub-folder name wins over the product name; below the root the current
     * directory title is used.
     */
    @Override
    public String getTitle() {
        if (isRootPath() && !TextUtils.isEmpty(mUsbRootPath)) {
            return mUsbRootPath;
        } else {
            return isRootPath() ? MyMainActivity.FILE_LIST.getProductName() : getCurrentTitle();
        }
    }

    private void footerLoading(final boolean isShow) {
        // Posted to mHandler because callers include the background loader and ScanFileReceiver;
        // the footer is inflated once and reused, and added only while the list reports at most
        // one footer view.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (footerView == null) {
                    footerView = LayoutInflater.from(mActivity).inflate(R.layout.progress_loading, null);
                }
                if (isShow) {
                    if (getRefreshableView().getFooterViewsCount() <= 1) {
                        getRefreshableView().addFooterView(footerView, null, false);
                    }
                } else {
                    getRefreshableView().removeFooterView(footerView);
                }
            }
        });
    }

    /**
     * Both scan services report here; new Handler() binds delivery to the thread that created the
     * receiver.
     */
    @SuppressLint("ParcelCreator")
    class ScanFileReceiver extends ResultReceiver {

        public ScanFileReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            MyLog.d(TAG, "resultCode = " + resultCode);
            if (resultCode == ScanFileService.SCAN_PROGRESS) {
                String category = resultData.getString(ScanFileService.SCAN_CATEGORY);
                boolean isPullToRefresh = resultData.getBoolean(ScanFileService.SCAN_PULL_REFRESH, false);
                // category一致时，扫描结果属于当前分类
                if (getCurrentCategory().toString().equals(category)) {
                    // Batches for a different category than the one now shown are dropped.
                    FileInfo dirInfo = (FileInfo) resultData.getSerializable(ScanFileService.SCAN_DIR);
                    // 文件信息
                    @SuppressWarnings("unchecked")
                    List<FileInfo> list = (List<FileInfo>) resultData.getSerializable(ScanFileService.SCAN_LIST);
                    // 照片显示
                    if (dirInfo != null && isMediaCategory()) {
                        // The batch becomes the album's children; indexOf matches through
                        // FileInfo.equals, an existing album has its children replaced rather than
                        // merged, and only the album entry is passed to addFiles.
                        dirInfo.isAlbum = true;
                        dirInfo.childrens = list;
                        int index = mAlbumList.indexOf(dirInfo);
                        MyLog.d(TAG, "dirInfo = " + dirInfo.filePath + " list = " + list.size() + "  index = " + index);
                        if (index != -1) {
                            mAlbumList.get(index).childrens = dirInfo.childrens;
                        } else {
                            mAlbumList.add(dirInfo);
                        }
                        List<FileInfo> dirList = new ArrayList<FileInfo>();
                        dirList.add(dirInfo);
                        addFiles(isPullToRefresh, dirList);
                    } else {
                        addFiles(isPullToRefresh, list);
                    }
                }
            } else if (resultCode == ScanFileService.SCAN_FINISH) {
                // The list is refreshed only for the current category, but the footer spinner is
                // hidden for any finished scan.
                String category = resultData.getString(ScanFileService.SCAN_CATEGORY);
                boolean isPullToRefresh = resultData.getBoolean(ScanFileService.SCAN_PULL_REFRESH, false);
                if (getCurrentCategory().toString().equals(category)) {
                    refreshListView(isPullToRefresh);
                }
                footerLoading(false);
            } else if (resultCode == ScanFileService.SCAN_START) {
                footerLoading(true);
            } else if (resultCode == ScanAllFileService.SCAN_START) {
                // These codes only track the full scan so that scanWireless knows whether to start
                // another.
                scanMode = ScanAllFileService.SCAN_START;
            } else if (resultCode == ScanAllFileService.SCAN_ERROR) {
                scanMode = 0;
            } else if (resultCode == ScanAllFileService.SCAN_FINISH) {
                scanMode = ScanAllFileService.SCAN_FINISH;
            }
        }
    }

    /**
     * Probes the local broadcast address at most while broadcastCount is 2 or less: a background
     * thread binds UDP port 9999, sends the probe text to port 9083 and waits up to 5 seconds for
     * one reply of up to 1024 bytes.
     */
    private void sendBroadcast() {
        MyLog.d(TAG, "--sendBroadcast--");
        if (broadcastCount <= BROADCAST_RETRY_MAX_COUNT) {
            broadcastCount++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatagramSocket ds = null;
                    String sourceIP = null;
                    DatagramPacket recedp;
                    boolean flag = false;
                    String targetIP = GetBroadAddress.getBroadAddress(mActivity);
                    MyLog.d(TAG, "targetIP: " + targetIP);
                    try {
                        // If the port cannot be bound or no reply comes within the timeout, the
                        // exception is only printed and the socket closed; no further probe
                        // follows unless checkDeviceState runs out of retries again.
                        ds = new DatagramSocket(9999);
                        ds.setSoTimeout(5 * 1000);
                        String msg = "www.lan-finder.example";
                        DatagramPacket dp = new DatagramPacket(msg.getBytes(),
                                msg.length(), InetAddress.getByName(targetIP), 9083);
                        ds.send(dp);
                        final byte[] buf = new byte[1024];
                        recedp = new DatagramPacket(buf, 1024);
                        ds.receive(recedp);
                        // The reply is decoded with the platform default charset and split on "&":
                        // the first field must equal the probe text exactly and the second is
                        // taken as the device address.
                        String data = new String(buf, 0, recedp.getLength());
                        MyLog.d(TAG, data);
                        if (data != null) {
                            String[] values = data.split("&");
                            if (values.length >= 2 && values[0].equals(msg)) {
                                sourceIP = values[1];
                                flag = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (ds != null) {
                            ds.close();
                        }
                        // Only a matched echo with an address accepted by AndroidUtils.isValidIP
                        // sets the new address and posts message 10 to handler.
                        if (flag && AndroidUtils.isValidIP(sourceIP)) {
                            MyLog.d(TAG, "sourceIP: " + sourceIP);
                            GlobalConsts.initIP(sourceIP);
                            handler.sendEmptyMessage(10);
                        }
                    }
                }
            }).start();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 10) {
                retryCount = 0;
                initData();
            }
        }
    };
}
