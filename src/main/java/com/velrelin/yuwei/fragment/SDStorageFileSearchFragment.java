/*
 * Search version of the storage tab. It shares the folder listing, media-scan and playlist helpers
 * of the plain tab, but category queries are filtered by mSearchName and run only while the
 * isSearch flag is set. The navigation root is the file system root "/". The soft keyboard is
 * forced up for edtSearch on resume and hidden on stop through the cached InputMethodManager.
 * Loads run on the MyMainActivity.FILE_LIST executor and end in updateListView, and initData's
 * EventBus registration is undone in onDestroyView.
 */
package com.velrelin.yuwei.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SDStorageFileSearchFragment extends StorageBaseFragment {
    private static final String TAG = SDStorageFileSearchFragment.class.getSimpleName();
   /**
    * Set in initData and returned by getDevice; it stays null before initData runs.
    */
   private String deviceID;
    private final String SDCARD_PATH = AndroidUtils.getSDPath();
    /**
     * Used as the navigation root and as the last fallback for the start folder.
     */
    private static final String ROOT_PATH = "/";
    /**
     * Set in every onResume and read by onStop; it stays null until the first onResume.
     */
    private InputMethodManager imm = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    @Override
    public void onResume() {
        super.onResume();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard for the search field each time the fragment resumes.
        imm.showSoftInput(edtSearch, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void updateTabView() {
        updateOperationPanel();
        updateActionPanel(MyMainActivity.getGlobalConfig().connectedWireless);
    }

    @Override
    public void initData() {
        // Uses the same start-folder order as the plain tab, but the last fallback is "/". With no
        // card ready and no extra card path, the list opens at the file system root.
        String currentDir = ROOT_PATH;
        if (AndroidUtils.isSDCardReady()) {
            currentDir = SDCARD_PATH;
        } else {
            String[] sdcards = AndroidUtils.getExtSDCardPaths();
            if (sdcards.length > 0)
                currentDir = sdcards[0];
        }
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory());
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory().getAbsolutePath());
        MyLog.d(TAG, "path = " + Environment.getExternalStorageDirectory().getPath());

        showNavigation(true);
        updateNavigationTitle();
        // The root "/" and the chosen start folder go to setPath in that order.
        setPath(ROOT_PATH, currentDir);
        deviceID = AndroidUtils.getDeviceID(mActivity);
        MyLog.d(TAG, "ROOT_PATH = " + ROOT_PATH + "  deviceID = " + deviceID + " currentDir = " + currentDir);
        // Must be matched by the unregister in onDestroyView; registering the same object twice
        // throws from EventBus.
        EventBus.getDefault().register(this);
        setFileCategory(getCurrentCategory());
    }

    @Subscribe
    public void onEventMainThread(FlashSizeEvent event) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Relies on the manager cached in onResume.
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
    }

    @Override
    public void onRefreshFileList(String path) {
        // Only an existing directory resets the list view and reloads it; any other path leaves
        // the list unchanged.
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
        refreshFiles(true, new File(path));
    }

    private void refreshFiles(final boolean isPullToRefresh, final File file) {
        // A query runs only when the category is not all-files and isSearch is set. Every other
        // case, including a category with no pending search, lists the folder on disk. queryFiles
        // clears isSearch, so later refreshes list folders until a new search sets the flag again.
        if (!isAllCategory() && isSearch) {
            // The 10 ms delay only defers the call on mHandler; the query itself runs on
            // FILE_LIST.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryFiles(isPullToRefresh);
                }
            }, 10);
        } else {
            loadFiles(file);
        }
    }

    private void loadFiles(final File file) {
        // Taken on the calling thread before the task is queued.
        final int pos = computeScrollPosition(file.getPath());
        MyMainActivity.FILE_LIST.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                try {
                    File[] listFiles = file.listFiles();
                    // A null from listFiles and an empty folder both end with an empty list being
                    // shown.
                    if (listFiles != null && listFiles.length > 0) {
                        int size = listFiles.length;
                        MyLog.d(TAG, "child file size : " + size);
                        for (int i = 0; i < size; i++) {
                            File child = listFiles[i];
                            // Entries for which FILE_LIST reports isMoveFile are dropped first.
                            if (MyMainActivity.FILE_LIST.isMoveFile(child.getPath())) {
                                continue;
                            }

                            final String absolutePath = child.getAbsolutePath();
                            // An entry must pass both FileUtils checks to be listed.
                            if (!FileUtils.isNormalFile(absolutePath) || !FileUtils.shouldShowFile(absolutePath)) {
                                continue;
                            }

                            FileInfo lFileInfo = FileInfo.getFileInfo(child, null);

                            if (lFileInfo != null) {
                                fileList.add(lFileInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the scan early; the entries gathered so far are still
                    // shown by the finally block.
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    // The pull flag is always false here.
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
                Cursor cursor = null;
                try {
                    // mSearchName is passed unchanged to FileCategoryHelper.query; the results
                    // form one flat list with no album grouping.
                    cursor = FileCategoryHelper.query(mActivity, getCurrentCategory(), mSearchName);

                    if (cursor != null) {
                        MyLog.d(TAG, "cursor == " + cursor.getCount()+"");
                        while (cursor.moveToNext()) {
                            FileInfo fileInfo = new FileInfo();
                            String filePath = cursor.getString(FileCategoryHelper.COLUMN_PATH);

                            if(MyMainActivity.FILE_LIST.isMoveFile(filePath)){
                                continue;
                            }

                            final File file = new File(filePath);
                            // Rows whose file is gone from disk are skipped.
                            if (!file.exists()) {
                                MyLog.e(TAG, "filePath = " + filePath + " file.exists() = " + file.exists());
                                continue;
                            }

                            fileInfo.dbId = cursor.getLong(FileCategoryHelper.COLUMN_ID);
                            fileInfo.filePath = filePath;
                            fileInfo.parentPath = StringUtils.getPathFromFilepath(fileInfo.filePath);
                            fileInfo.fileName = StringUtils.getNameFromFilepath(fileInfo.filePath);
                            // Seconds become milliseconds: 5 becomes 5000.
                            fileInfo.modifiedDate = cursor.getLong(FileCategoryHelper.COLUMN_DATE) * 1000;
                            MyLog.d(TAG, "fileInfo fileName => " + fileInfo.fileName + "  filePath = " + fileInfo.filePath + "  name = "+ cursor.getString(FileCategoryHelper.COLUMN_NAME));

                            // Folders are marked isDir and never read COLUMN_SIZE; only files take
                            // their size from the cursor.
                            if (file.isDirectory()) {
                                fileInfo.isDir = true;
                            } else {
                                fileInfo.isDir = false;
                                fileInfo.fileSize = cursor.getLong(FileCategoryHelper.COLUMN_SIZE);
                            }

                            fileList.add(fileInfo);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.e(TAG, e.getMessage());
                } finally {
                    // The cursor is closed and isSearch cleared in finally, so a failed query also
                    // ends the search state. The list is then always updated, starting at position
                    // 0.
                    if (cursor != null) {
                        cursor.close();
                    }
                    isSearch = false;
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
        // The selected file is listed first, and other audio entries follow unless their path
        // equals it exactly.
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
        // From API 19 only the filePaths entries are scanned, one broadcast each, because
        // ACTION_MEDIA_MOUNTED is reserved for the system there.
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
            // Below API 19 filePaths is ignored: a folder triggers a rescan of the whole external
            // storage, and a file is scanned alone.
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
