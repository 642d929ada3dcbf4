/*
 * Shows a storage tab either as a live folder listing or as the results of a category query,
 * depending on the category held by the base fragment. onRefreshFileList and
 * onPullToRefreshFileList both go through refreshFiles. The all-files category reads the folder on
 * disk, and any other category queries FileCategoryHelper after a delay; media categories are
 * folded into one album entry per parent folder. Both loaders run on the MyMainActivity.FILE_LIST
 * executor and end in updateListView. initData must run before loading, since it sets the paths,
 * the device ID and the EventBus registration that onDestroyView undoes.
 */
package com.velrelin.yuwei.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.event.FlashSizeEvent;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.model.PathInfo;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.FileUtils;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SDStorageFileFragment extends StorageBaseFragment {
    private static final String TAG = "SDStorageFileFragment";

    /**
     * Set in initData and returned by getDevice; it stays null until initData has run.
     */
    private String deviceID;
    /**
     * Filled from the same AndroidUtils.getSDPath call as ROOT_PATH, so the preferred start folder
     * and the navigation root hold the same string.
     */
    private final String SDCARD_PATH = AndroidUtils.getSDPath();
    /**
     * Passed to setPath as the root, and also used as the start folder when no card is ready and
     * no extra card path is found.
     */
    private final String ROOT_PATH = AndroidUtils.getSDPath();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register in initData; EventBus holds a reference to each registered
        // subscriber, so skipping this keeps the fragment attached to the bus after its view is
        // gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateTabView() {
        updateOperationPanel();
        // The action panel is refreshed with the current wireless-connection flag read from the
        // global config.
        updateActionPanel(MyMainActivity.getGlobalConfig().connectedWireless);
    }

    /**
     * Start directory: SDCARD_PATH when the card is ready, otherwise the first external card path,
     * and ROOT_PATH if none is found. Both are the external storage folder (the folder MediaStore
     * paths start with), so root and start usually coincide.
     */
    @Override
    public void initData() {
        // The start folder is chosen in this order: a ready SD card, then the first extra card
        // path, then ROOT_PATH. With no card ready and card paths {"/mnt/ext1"}, the list opens at
        // /mnt/ext1 while the root stays ROOT_PATH.
        String currentDir = ROOT_PATH;
        if (AndroidUtils.isSDCardReady()) {
            currentDir = SDCARD_PATH;
        } else {
            String[] sdcards = AndroidUtils.getExtSDCardPaths();
            // An empty array leaves the ROOT_PATH default in place.
            if (sdcards.length > 0)
                currentDir = sdcards[0];
        }
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory());
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory().getAbsolutePath());
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory().getPath());

        showNavigation(true);
        updateNavigationTitle();
        // setPath takes the root first and the start folder second.
        setPath(ROOT_PATH, currentDir);
        deviceID = AndroidUtils.getDeviceID(mActivity);
        MyLog.d(TAG, "ROOT_PATH = " + ROOT_PATH + "  deviceID = " + deviceID + " currentDir = " + currentDir);
        // Registering the same object twice throws from EventBus, so initData must run only once
        // between onDestroyView calls.
        EventBus.getDefault().register(this);
        setFileCategory(getCurrentCategory());
    }

    @Subscribe
    public void onEventMainThread(FlashSizeEvent event) {
    }


    @Override
    public void onRefreshFileList(String path) {
        // Null paths, missing paths and plain files are ignored and the current list is left as it
        // is; only an existing directory resets the list view and starts a load.
        if (path != null) {
            MyLog.d(TAG, "loading file path : " + path);
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                initListView(path);
                refreshFiles(false, file);
            }
        }
    }

    @Override
    public void onPullToRefreshFileList(String path) {
        // Unlike onRefreshFileList, the path is not checked and initListView is not called; only
        // the pull-to-refresh flag is set.
        refreshFiles(true, new File(path));
    }

    /**
     * The file argument is used only by the all-files branch, and the pull flag only by the query
     * branch.
     */
    private void refreshFiles(final boolean isPullToRefresh, final File file) {
        if (isAllCategory()) {
            loadFiles(file);
        } else {
            // The post returns at once. Each refresh that arrives within the 1.5 s window still
            // schedules its own query.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryFiles(isPullToRefresh);
                }
            }, 1500);
        }
    }

    private void loadFiles(final File file) {
        // Computed on the calling thread before the task is queued, so it reflects the folder as
        // it was when the load was requested.
        final int pos = computeScrollPosition(file.getPath());
        MyMainActivity.FILE_LIST.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                try {
                    File[] listFiles = file.listFiles();
                    // listFiles returns null for an unreadable path or one that is not a
                    // directory; that case and an empty folder both end with an empty list being
                    // shown.
                    if (listFiles != null && listFiles.length > 0) {
                        int size = listFiles.length;
                        MyLog.d(TAG, "child file size : " + size);
                        for (int i = 0; i < size; i++) {
                            File child = listFiles[i];
                            // Entries for which FILE_LIST reports isMoveFile are dropped before
                            // any other check.
                            if (MyMainActivity.FILE_LIST.isMoveFile(child.getPath())) {
                                continue;
                            }

                            final String absolutePath = child.getAbsolutePath();
                            // An entry must pass both FileUtils checks to be listed.
                            if (!FileUtils.isNormalFile(absolutePath) || !FileUtils.shouldShowFile(absolutePath)) {
                                continue;
                            }

                            FileInfo lFileInfo = FileInfo.getFileInfo(child, null);

                            // A null FileInfo from getFileInfo is skipped rather than added.
                            if (lFileInfo != null) {
                                fileList.add(lFileInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the scan early, but the entries gathered so far still
                    // reach the list through the finally block.
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    // Because this runs in finally, the list is updated on success and on failure.
                    // The pull flag is always false here, even when the load came from
                    // onPullToRefreshFileList.
                    updateListView(false, fileList, null, pos);
                }
            }
        });
    }

    private void queryFiles(final boolean isPullToRefresh) {
        MyMainActivity.FILE_LIST.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                // Read once, so album grouping or a flat list is chosen for the whole pass.
                final boolean isPictureCategory = isMediaCategory();
                try {
                    MyLog.d(TAG, "isPictureCategory = " + isPictureCategory);
                    ArrayMap<String, List<FileInfo>> albumMap = null;
                    if (isPictureCategory) {
                        albumMap = new ArrayMap<String, List<FileInfo>>();
                    }
                    FileInfo fileInfo = null;
                    Cursor cursor = FileCategoryHelper.query(mActivity, getCurrentCategory(), "");
                    // A null cursor skips the loop and yields an empty list, or no albums for a
                    // media category.
                    if (cursor != null) {
                        try {
                        while (cursor.moveToNext()) {
                            fileInfo = new FileInfo();
                            String filePath = cursor.getString(FileCategoryHelper.COLUMN_PATH);
                            if(MyMainActivity.FILE_LIST.isMoveFile(filePath)){
                                continue;
                            }

                            final File file = new File(filePath);
                            // Rows whose file no longer exists on disk are left out.
                            if (!file.exists()) {
                                MyLog.e(TAG, "filePath = " + filePath + " file.exists() = " + file.exists());
                                continue;
                            }
                            fileInfo.dbId = cursor.getLong(FileCategoryHelper.COLUMN_ID);
                            fileInfo.filePath = filePath;
                            fileInfo.parentPath = StringUtils.getPathFromFilepath(fileInfo.filePath);
                            fileInfo.fileName = StringUtils.getNameFromFilepath(fileInfo.filePath);
                            fileInfo.fileSize = cursor.getLong(FileCategoryHelper.COLUMN_SIZE);
                            // The column is treated as seconds and stored as milliseconds, so 5
                            // becomes 5000.
                            fileInfo.modifiedDate = cursor.getLong(FileCategoryHelper.COLUMN_DATE) * 1000;
                            MyLog.d(TAG, "fileInfo fileName => " + fileInfo.fileName + "  filePath = " + fileInfo.filePath + " modifiedDate = " + fileInfo.modifiedDate);
                            if (isPictureCategory) {
                                // group media files into albums by parent directory
                                List<FileInfo> childrens = albumMap.get(fileInfo.parentPath);
                                // The first file of a folder creates that folder's list. For
                                // /a/x.jpg, /a/y.jpg and /b/z.jpg the map ends as /a -> [x, y] and
                                // /b -> [z].
                                if (childrens == null) {
                                    childrens = new ArrayList<FileInfo>();
                                    albumMap.put(fileInfo.parentPath, childrens);
                                }
                                childrens.add(fileInfo);
                            } else {
                                fileList.add(fileInfo);
                            }
                        }
                        } finally {
                            // The inner finally releases the cursor even when reading a row
                            // throws.
                            cursor.close();
                        }
                    }

                    if (isPictureCategory) {
                        // mAlbumList is given a new list on each media query instead of being
                        // cleared.
                        mAlbumList = new ArrayList<FileInfo>();
                        for (Map.Entry<String, List<FileInfo>> entry : albumMap.entrySet()) {
                            final File file = new File(entry.getKey());
                            // A parent folder that is missing on disk drops its whole album,
                            // together with its files, from the result.
                            if (file.exists()) {
                                final FileInfo info = FileInfo.getFileInfo(file, null);
                                info.isAlbum = true;
                                info.childrens = entry.getValue();
                                mAlbumList.add(info);
                            }
                        }
                        // For media categories the list holds only album entries, each carrying
                        // its files in childrens; the example above gives two entries.
                        fileList.addAll(mAlbumList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    // Category results always start at scroll position 0, and the pull-to-refresh
                    // flag is passed through.
                    updateListView(isPullToRefresh, fileList, null, 0);
                }
            }
        });
    }

    @Override
    public String getDevice() {
        return deviceID;
    }

    @Override
    public ArrayList<PathInfo> getCommonPaths() {
        // Returns a new empty list on each call.
        ArrayList<PathInfo> infos = new ArrayList<PathInfo>();
        return infos;
    }

    @Override
    public ArrayList<String> getImages(String selectFilePath) {
        ArrayList<String> infos = new ArrayList<String>();
        for (FileInfo info : getAllFileInfos()) {
            String type = MimeUtils.getMimeType(info.filePath);
            if(type != null && type.startsWith("image")){
                infos.add(Uri.fromFile(new File(info.filePath)).toString());
            }
        }
        return infos;
    }

    @Override
    public ArrayList<String> getAudios(String selectFilePath) {
        ArrayList<String> infos = new ArrayList<String>();
        // The selected file comes first whatever its type, and the exact-path check keeps it from
        // appearing twice. Selecting b.mp3 among a.mp3, b.mp3 and c.mp3 gives b, a, c.
        infos.add(Uri.fromFile(new File(selectFilePath)).toString());
        for (FileInfo info : getAllFileInfos()) {
            String type = MimeUtils.getMimeType(info.filePath);
            if(type != null && type.startsWith("audio")){
                if(!selectFilePath.equals(info.filePath)){
                    infos.add(Uri.fromFile(new File(info.filePath)).toString());
                }
            }
        }
        return infos;
    }

    @Override
    public FileInfo getSubtitleFile(String prefix) {
        return null;
    }

    @Override
    public String getTitle() {
        // At the root the title is the tab_my_device string; deeper folders use getCurrentTitle.
        return isRootPath() ? mActivity.getString(R.string.tab_my_device) : getCurrentTitle();
    }

    @Override
    public void onFileChanged(String path, String[] filePaths) {
        notifyFileSystemChanged(path, filePaths); //send notification
    }

    private void notifyFileSystemChanged(String path, String[] filePaths) {
        MyLog.d(TAG, "notifyFileSystemChanged path = " + path + "    filePaths = " + filePaths);
        // A null path stops here even when filePaths has entries.
        if (path == null) {
            return;
        }

        MyLog.d(TAG, "android.os.Build.VERSION.SDK_INT  = " + Build.VERSION.SDK_INT);
        // From API 19 each entry of filePaths gets its own scan broadcast, and path itself is not
        // scanned; null or empty filePaths sends nothing. On these versions ACTION_MEDIA_MOUNTED
        // is a protected system broadcast, so only per-file scans are sent.
        if (Build.VERSION.SDK_INT >= 19) {
            Intent mediaScanIntent;
            if (filePaths != null && filePaths.length != 0) {
                MyLog.d(TAG, "filePaths  = " + filePaths.length);
                for (String filePath : filePaths) {
                    MyLog.d(TAG, "filePath  = " + filePath);
                    mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(filePath));
                    mediaScanIntent.setData(contentUri);
                    mActivity.sendBroadcast(mediaScanIntent);
                }
            }


        } else {
            Intent intent;
            File f = new File(path);
            // Below API 19 filePaths is ignored. A directory path sends a mounted broadcast to the
            // media provider's scanner receiver for the whole external storage, while a file path
            // asks for a scan of that one file.
            if (f.isDirectory()) {
                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
                intent.setData(Uri.fromFile(Environment
                        .getExternalStorageDirectory()));
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
            }
            mActivity.sendBroadcast(intent);

        }
    }
}
