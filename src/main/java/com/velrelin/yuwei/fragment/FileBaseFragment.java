/*
 * Abstract fragment that browses files either on local storage or, when isSmb is set, on a remote
 * share. The isSmb flag picks the operation service. It first shows a home panel with storage
 * usage rings and category tiles. Choosing a tile hides home and loads that category into a list,
 * or into a two-column album grid for pictures; both adapters share mFileList. Subclasses load
 * data through the abstract refresh hooks and hand results back through updateListView,
 * updateGridView or addFiles, which post to mHandler. Pick mode fills mCheckedFileList, and copy
 * or move stage files in MyMainActivity.FILE_LIST for a later paste. isSmb is read inside
 * onCreateView, so setSmb must be called before the view is created.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.BridgingWifiActivity;
import com.velrelin.yuwei.activity.CustomCategoryActivity;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.IntentBuilder;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.activity.SwitchActivity;
import com.velrelin.yuwei.controller.ShareController;
import com.velrelin.yuwei.dao.FileInfoDao;
import com.velrelin.yuwei.dao.PathInfoDao;
import com.velrelin.yuwei.dialog.FileCatgoryPopupWindow;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.icon.FileIconHelper;
import com.velrelin.yuwei.listener.DataProgressListener;
import com.velrelin.yuwei.listener.IOperationProgressListener;
import com.velrelin.yuwei.listener.OnFinishListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.model.PathInfo;
import com.velrelin.yuwei.service.FileOperationService;
import com.velrelin.yuwei.service.LocalFileOperationServiceImpl;
import com.velrelin.yuwei.service.SmbFileOperationServiceImpl;
import com.velrelin.yuwei.ui.TextInputDialog;
import com.velrelin.yuwei.util.DensityUtils;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.value.CustomizeInfo;
import com.velrelin.yuwei.value.FileSort;
import com.velrelin.yuwei.value.FileSort.SortMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * Passes itself as the progress listener to the operation service, so the service reports starts,
 * finishes and per-file changes (deleted, appended, updated) back here.
 */
public abstract class FileBaseFragment extends BaseFragment implements DataProgressListener,IOperationProgressListener {

    final private static String TAG = "FileBaseFragment";
    /**
     * Inflated file_list layout; getViewById searches only inside it, so every view lookup needs
     * onCreateView to have run first.
     */
    private View mRootView;
    /**
     * Chosen once per view creation from isSmb; every rename, copy, move, delete, transfer and
     * folder creation goes through it.
     */
    protected FileOperationService fileOperationService;
    private FileSort fileSort;
    private FileIconHelper fileIconHelper;
    /**
     * History store keyed by getDevice(); closed and nulled in onDestroyView and rebuilt in
     * onCreateView.
     */
    protected PathInfoDao pathInfoDao;
    /**
     * Cache of remote file entries, written only from the onFile* callbacks and only for remote
     * files.
     */
    protected FileInfoDao fileInfoDao ;
    protected Activity mActivity;
    /**
     * mRootPath bounds upward navigation: back, up-level and filelistUpdate all compare against
     * it, so it must be non-null before those run. mCurrentPath is the folder being shown.
     */
    private String mCurrentPath,mRootPath;


    /**
     * Shown only for the picture category while no single album is open (viewAlbumGridView); each
     * cell previews up to four children of an album entry.
     */
    private PullToRefreshGridView mGridView;//专辑
    /**
     * Both adapters wrap the same mFileList instance, so every change to that list must be
     * followed by onDataChanged, which notifies only the adapter currently visible.
     */
    private CustomAdapter<FileInfo> mGridAdapter;

    private PullToRefreshListView mListView;
    private CustomAdapter<FileInfo> mListAdapter;

    /**
     * The four bars are looked up in setupBar; navigation and operation panels cache their child
     * buttons lazily on first use.
     */
    private View mNavigationBar;
    private View mActionBar;
    private View mPasteFilesBar;
    private View mOperationBar;
    private View progressView;
    private View emptyView;
    protected TextView ivMyDeviceName;
    protected TextView ivMyDeviceSize;
    protected DonutProgress myDeviceProgress;
    protected DonutProgress wirelessProgress;
    protected TextView ivWirelessName;
    protected TextView ivWirelessSize;
    protected ImageView ivImage;
    protected ImageView ivVideo;
    protected ImageView ivMusic;
    protected ImageView ivDocument;
    protected ImageView ivAllFile;
    protected ImageView ivCustom;

    private TextView homeTitleView;
    private  View homeLayout,filelistLayout;
    /**
     * Defaults to All; onCreateView can override it from a Serializable argument keyed by
     * FileCategory's simple class name.
     */
    private FileCategory currentCategory = FileCategory.All;
    /**
     * Last path passed to computeScrollPosition, used to tell whether the next path goes deeper or
     * climbs back.
     */
    protected String mPreviousPath;

    /**
     * 文件分类列表
     */
    private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>(),mCheckedFileList = new ArrayList<FileInfo>();
    /**
     * 专辑列表
     */
    protected ArrayList<FileInfo> mAlbumList = new ArrayList<FileInfo>();
    /**
     * Created on first use by createNavigationPanel and createOperationPanel, not in init.
     */
    private NavigationPanel navigationPanel;
    private OperationPanel operationPanel;
    /**
     * operationDialog is built once and reused for every info tap; winDowDialog is rebuilt each
     * time and nulled when dismissed.
     */
    private AlertDialog winDowDialog,operationDialog;
    private FileCatgoryPopupWindow mCategoryWindow;
    /**
     * Read by both adapters' isEnabled overrides; set false while a load is in progress and back
     * to true when results arrive, so taps on stale rows are ignored.
     */
    private boolean isEnabled = true;
    /**
     * View is normal browsing; Pick shows checkboxes, enables select-all and disables
     * pull-to-refresh.
     */
    private Mode currentMode = Mode.View;
    //历史记录列表
    private Dialog historyDialog;

    /**
     * The order matters: the service and DAOs exist before init, because init ends with the
     * subclass initData, and the category is taken from the arguments before init so
     * updateListLayout chooses list or grid correctly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.v(TAG, ">>>>> onCreateView ");

        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.file_list, container, false);
        fileIconHelper = new FileIconHelper(mActivity);
        fileSort = new FileSort();
        // isSmb is read here, so a subclass that calls setSmb after this point still gets the
        // local service.
        fileOperationService = isSmb?new SmbFileOperationServiceImpl(mActivity, this):new LocalFileOperationServiceImpl(mActivity, this);
        pathInfoDao = new PathInfoDao(mActivity);
        fileInfoDao = new FileInfoDao(mActivity);

        Bundle bundle = getArguments();
        if (bundle != null) {
            FileCategory fc = (FileCategory) bundle.getSerializable(FileCategory.class.getSimpleName());
            if (fc != null) {
                this.currentCategory = fc;
            }
        }

        init();
        // Lets the fragment contribute to the host's options menu.
        setHasOptionsMenu(true);
        return mRootView;
    }

    /**
     * Releases both database helpers with the view; onCreateView creates new ones, so a re-created
     * view starts with open DAOs again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyLog.i(TAG, "=======onDestroyView=======");
        if (pathInfoDao != null) {
            pathInfoDao.closeDb();
            pathInfoDao = null;
        }
        if (fileInfoDao != null) {
            fileInfoDao.closeDb();
            fileInfoDao = null;
        }
    }

    /**
     * 抽象方法
     */
    abstract public String  getTitle();
    /**
     * 更新远程数据
     * @param path
     */
    abstract public void onPullToRefreshFileList(String path);

    /**
     * 刷新远程数据
     * @param path
     */
    abstract public void onRefreshFileList(String path);

    /**
     * init file management
     * 初始状态
     */
    abstract public void initData();

    /**
     * Key for browsing history; addHistory and clearHistory do nothing when it returns null or an
     * empty string.
     */
    abstract public String getDevice();

    /**
     * uesd to get paths
     * 获取路径列表
     * @return
     */
    abstract public ArrayList<PathInfo> getCommonPaths();


    /**
     * Selection exists when at least one item is checked; this can be true outside Pick mode after
     * an info tap adds a single file.
     */
    private boolean isInSelection(){
        return mCheckedFileList.size() > 0;
    }

    private boolean isPackMode(){
        return Mode.Pick.equals(currentMode);
    }

    protected void setCurrentMode(Mode mode){
        currentMode = mode;
    }
    protected void setPath(String rootPath,String currentPath){
        mRootPath = rootPath;
        mCurrentPath = currentPath;
    }

    /**
     * A null root counts as being at the root, so nothing above it is offered.
     */
    protected boolean isRootPath(){
       return mRootPath == null || mRootPath.equals(mCurrentPath);
    }

    protected String getCurrentTitle(){
        // Last path component of the current folder, or an empty string before any path is set.
        return mCurrentPath!=null?StringUtils.getNameFromFilepath(mCurrentPath):"";
    }


    private boolean isSmb;

    protected void setSmb(boolean isSmb) {
        this.isSmb = isSmb;
    }

    protected String getCurrentPath(){
        return mCurrentPath;
    }

    public void setCurrentPath(String currentPath){
        // A null or empty argument falls back to the root path.
        mCurrentPath = TextUtils.isEmpty(currentPath) ? mRootPath: currentPath;
    }

    /**
     * Only reveals the home panel over the file list; mFileList, path and category stay as they
     * were.
     */
    private void onReturn(){
        homeLayout.setVisibility(View.VISIBLE);
    }

    private boolean isHomeVisibility() {
        return homeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Looks up the home widgets and wires every category tile to categoryListener. The customize
     * tile is only made visible and clickable for remote browsing. Ends by filling the local
     * storage ring.
     */
    private void initHomeView(){

        //homeview
        homeLayout = getViewById(R.id.home_layout);

        //filelistview
        filelistLayout = getViewById(R.id.filelist_layout);
        homeTitleView = (TextView) getViewById(R.id.title_textview);

        myDeviceProgress = (DonutProgress) getViewById(R.id.mydevice_progress);
        ivMyDeviceName = (TextView) getViewById(R.id.iv_mydevice_name);
        ivMyDeviceSize = (TextView) getViewById(R.id.iv_mydevice_size);

        wirelessProgress = (DonutProgress) getViewById(R.id.wireless_progress);
        ivWirelessName = (TextView) getViewById(R.id.iv_wireless_name);
        ivWirelessSize = (TextView) getViewById(R.id.iv_wireless_size);

        ivImage = (ImageView) getViewById(R.id.iv_image);
        ivVideo = (ImageView) getViewById(R.id.iv_video);
        ivMusic = (ImageView)getViewById(R.id.iv_music);
        ivDocument = (ImageView)getViewById(R.id.iv_document);
        ivAllFile = (ImageView) getViewById(R.id.iv_all_file);
        ivCustom = (ImageView)getViewById(R.id.iv_custom);
        View moreLayout = getViewById(R.id.more_text);
        moreLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                IntentBuilder.startActivity(mActivity, OtherMoreActivity.class);
            }
        });
        // Title reads as the wireless label for remote browsing and the device label for local
        // browsing.
        homeTitleView.setText(isSmb ?mActivity.getString(R.string.tab_my_wireless): mActivity.getString(R.string.tab_my_device));

        //list the file category
        View imageLayout = getViewById(R.id.image_layout);
        imageLayout.setOnClickListener(categoryListener);

        View videoLayout = getViewById(R.id.video_layout);
        videoLayout.setOnClickListener(categoryListener);

        View musicLayout = getViewById(R.id.music_layout);
        musicLayout.setOnClickListener(categoryListener);

        View documentLayout = getViewById(R.id.document_layout);
        documentLayout.setOnClickListener(categoryListener);

        View allfileLayout = getViewById(R.id.allfile_layout);
        allfileLayout.setOnClickListener(categoryListener);

        if(isSmb){
            View customizeLayout = getViewById(R.id.customize_layout);
            customizeLayout.setVisibility(View.VISIBLE);
            customizeLayout.setOnClickListener(categoryListener);
            String title = SharedPreferencesHelper.getCustomizeName(mActivity);
            updateCustomize(title);
        }

        //read my device
        readSDCard();
    }


    /**
     * Orientation is read from the current resources rather than newConfig. Landscape shrinks the
     * rings to 70dp with 14/15 text and icons to 60dp; portrait uses 100dp, 18 and 80dp. Any other
     * orientation value leaves sizes untouched.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){

            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) myDeviceProgress.getLayoutParams();
            ll.height = DensityUtils.dip2px(getActivity(),70);
            ll.width = DensityUtils.dip2px(getActivity(),70);
            myDeviceProgress.setLayoutParams(ll);

            myDeviceProgress.setAttributeResourceId(R.drawable.btn_mydevice_white_land);
            myDeviceProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 14));
            ivMyDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            ivMyDeviceSize.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

            LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) wirelessProgress.getLayoutParams();
            ll2.height = DensityUtils.dip2px(getActivity(),70);
            ll2.width = DensityUtils.dip2px(getActivity(),70);

            wirelessProgress.setLayoutParams(ll2);
            wirelessProgress.setAttributeResourceId(R.drawable.btn_wireless_white_land);
            wirelessProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(),14));
            ivWirelessName.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            ivWirelessSize.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

            resetImageLayoutParam(ivImage, 60, 60);
            resetImageLayoutParam(ivVideo, 60, 60);
            resetImageLayoutParam(ivMusic, 60, 60);
            resetImageLayoutParam(ivDocument, 60, 60);
            resetImageLayoutParam(ivAllFile, 60, 60);
            resetImageLayoutParam(ivCustom, 60, 60);


        }
        else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
        {
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) myDeviceProgress.getLayoutParams();
            ll.height = DensityUtils.dip2px(getActivity(),100);
            ll.width = DensityUtils.dip2px(getActivity(),100);

            myDeviceProgress.setLayoutParams(ll);
            myDeviceProgress.setAttributeResourceId(R.drawable.btn_mydevice_white_port);
            myDeviceProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 18));
            ivMyDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            ivMyDeviceSize.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

            LinearLayout.LayoutParams ll2 = (LinearLayout.LayoutParams) wirelessProgress.getLayoutParams();
            ll2.height = DensityUtils.dip2px(getActivity(),100);
            ll2.width = DensityUtils.dip2px(getActivity(),100);
            wirelessProgress.setLayoutParams(ll2);
            wirelessProgress.setAttributeResourceId(R.drawable.btn_wireless_white_port);
            wirelessProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(),18));
            ivWirelessName.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            ivWirelessSize.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

            resetImageLayoutParam(ivImage, 80, 80);
            resetImageLayoutParam(ivVideo, 80, 80);
            resetImageLayoutParam(ivMusic, 80, 80);
            resetImageLayoutParam(ivDocument, 80, 80);
            resetImageLayoutParam(ivAllFile, 80, 80);
            resetImageLayoutParam(ivCustom, 80, 80);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Width and height are in dp and converted with dip2px; the cast requires each icon's parent
     * to be a LinearLayout.
     */
    private void resetImageLayoutParam(ImageView image,int w,int h){
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)image.getLayoutParams();
        ll.width = DensityUtils.dip2px(getActivity(),w);
        ll.height = DensityUtils.dip2px(getActivity(),h);
        image.setLayoutParams(ll);
    }


    /**
     * Null title or empty string shows the default custom label; the view may be absent, so the
     * lookup result is checked.
     */
    protected void updateCustomize(String title){
        TextView customizeTextview = (TextView)getViewById(R.id.customize_textview);
        if(customizeTextview!=null){
            customizeTextview.setText(TextUtils.isEmpty(title)? mActivity.getString(R.string.my_custom):title);
        }

    }

    /**
     * 读取本地sd卡信息
     */
    private void readSDCard() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            //获得block的大小
            long blockSize = sf.getBlockSize();
            //获得block的总数
            long allBlocks = sf.getBlockCount();
            //获得总大小
            long bookTotalSize = blockSize * allBlocks;

            //获得可用的block的总数
            long availableBlocks = sf.getAvailableBlocks();
            //获得可用大小
            long availableByte = availableBlocks * blockSize;

            // Used fraction is 1 minus free over total: with 250,000 of 1,000,000 blocks free, f
            // is 0.75 and progress is 75. The long cast truncates, so 0.759 also gives 75; a zero
            // total yields NaN, which casts to 0.
            float f = 1-(float)availableByte/(float)bookTotalSize;
            long progress = (long)(f*100);
            myDeviceProgress.setProgress(progress);
            myDeviceProgress.setInnerBottomText(progress+"%");


            // Shown as used size over total size, where used is total minus available bytes.
            ivMyDeviceSize.setText(StringUtils.formetFileSize(bookTotalSize-availableByte) + "/" + StringUtils.formetFileSize(bookTotalSize));
        }
    }


    /**
     * 更新无线设备容量
     * @param allBlocks
     * @param availableBlocks
     */
    protected void updateWirelessFlashSize(final long allBlocks,final long availableBlocks){
        // Safe to call off the UI thread because the work runs through runOnUiThread. Uses the
        // same used-percentage formula as readSDCard on the two counts, and passes them straight
        // to formetFileSize for the text.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float f = 1-(float)availableBlocks/(float)allBlocks;
                long progress = (long)(f*100);
                wirelessProgress.setProgress(progress);
                wirelessProgress.setInnerBottomText(progress+"%");
                ivWirelessSize.setText(StringUtils.formetFileSize(allBlocks-availableBlocks) + "/" + StringUtils.formetFileSize(allBlocks));

            }

        });
    }
    /**
     * The home, grid and list views must exist before updateListLayout toggles them and before
     * setupBar wires buttons; initData comes last so subclasses see a fully built view.
     */
    private void init() {
        initHomeView();
        initGridView();
        initListView();

        updateListLayout();
        setupBar();

        initData();
    }



    /**
     * Grid pull-to-refresh asks the subclass for the current path, except in Pick mode where the
     * pull is ignored.
     */
    private void initGridView(){
        mGridView = (PullToRefreshGridView) getViewById(R.id.file_gridview);
        mGridView.getRefreshableView().setNumColumns(2);
        mGridView.setOnItemClickListener(itemClickListener);
        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                if (!isPackMode()) {
                    onPullToRefreshFileList(mCurrentPath);
                }
            }
        });
        mGridAdapter  = new CustomAdapter<FileInfo>(mActivity,R.layout.file_list_griditem,mFileList) {
            @Override
            public boolean isEnabled(int position) {
                return isEnabled?super.isEnabled(position):false;
            }

            @Override
            public void convert(final ViewHolder holder, int position, FileInfo item) {
                if (item != null) {
                    holder.setText(R.id.name_textview, item.fileName);
                    if(item.childrens!=null) {
                        int count = item.childrens.size();
                        for (int i = 0; i < 4; i++) {
                            FileInfo fi = null;
                            if (i < count) {
                                fi = item.childrens.get(i);
                            }
                            switch (i) {
                                case 0: {
                                    if (fi == null) {
                                        holder.setVisibility(R.id.file_image1, View.GONE);
                                        holder.setVisibility(R.id.file_image_frame1, View.GONE);
                                    } else {
                                        holder.setVisibility(R.id.file_image1, View.VISIBLE);
                                        holder.setVisibility(R.id.file_image_frame1, View.VISIBLE);
                                        fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(fi.filePath), fi, (ImageView) holder.getView(R.id.file_image1), (ImageView) holder.getView(R.id.file_image_frame1));
                                    }
                                    break;
                                }
                                case 1: {
                                    if (fi == null) {
                                        holder.setVisibility(R.id.file_image2, View.GONE);
                                        holder.setVisibility(R.id.file_image_frame2, View.GONE);
                                    } else {
                                        holder.setVisibility(R.id.file_image2, View.VISIBLE);
                                        holder.setVisibility(R.id.file_image_frame2, View.VISIBLE);
                                        fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(fi.filePath), fi, (ImageView) holder.getView(R.id.file_image2), (ImageView) holder.getView(R.id.file_image_frame2));
                                    }
                                    break;
                                }
                                case 2: {
                                    if (fi == null) {
                                        holder.setVisibility(R.id.file_image3, View.GONE);
                                        holder.setVisibility(R.id.file_image_frame3, View.GONE);
                                    } else {
                                        holder.setVisibility(R.id.file_image3, View.VISIBLE);
                                        holder.setVisibility(R.id.file_image_frame3, View.VISIBLE);
                                        fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(fi.filePath), fi, (ImageView) holder.getView(R.id.file_image3), (ImageView) holder.getView(R.id.file_image_frame3));
                                    }
                                    break;
                                }
                                case 3: {
                                    if (fi == null) {
                                        holder.setVisibility(R.id.file_image4, View.GONE);
                                        holder.setVisibility(R.id.file_image_frame4, View.GONE);
                                    } else {
                                        holder.setVisibility(R.id.file_image4, View.VISIBLE);
                                        holder.setVisibility(R.id.file_image_frame4, View.VISIBLE);
                                        fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(fi.filePath), fi, (ImageView) holder.getView(R.id.file_image4), (ImageView) holder.getView(R.id.file_image_frame4));
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

        };
        mGridView.setAdapter(mGridAdapter);
     }

    /**
     * Enables long clicks on the inner ListView so a long press can enter Pick mode or toggle an
     * item.
     */
    private void initListView() {

        mListView = (PullToRefreshListView) getViewById(R.id.file_listview);
        mListView.setOnItemClickListener(itemClickListener);
        mListView.setOnRefreshListener(refreshListener);
        mListView.getRefreshableView().setLongClickable(true);
        mListView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
        mListAdapter = new CustomAdapter<FileInfo>(mActivity,R.layout.file_list_item,mFileList) {
            @Override
            public boolean isEnabled(int position) {
                return isEnabled?super.isEnabled(position):false;
            }

            @Override
            public void convert(ViewHolder holder, int position, FileInfo item) {
                if (item != null) {
                    holder.setText(R.id.file_name, item.fileName);
                    String desp = StringUtils.formatDateString(mActivity, item.modifiedDate);
                    // A media entry without a date shows "- -" rather than an empty field; other
                    // categories show whatever formatDateString returned.
                    if (TextUtils.isEmpty(desp) && isMediaCategory()) {
                        holder.setText(R.id.modified_time, "- -");
                    } else {
                        holder.setText(R.id.modified_time, desp);
                    }
                    // Folders have no meaningful size, so they show "- -" and the folder icon
                    // instead of a per-type icon.
                    holder.setText(R.id.file_size, item.isDir ? "- -" : StringUtils.convertStorage(item.fileSize));

                    if (item.isDir) {
                        holder.setImageResource(R.id.file_image, R.drawable.file_icon_folder);
                    } else {
                        // set icon
                        fileIconHelper.setIcon(FileCategoryHelper.getCategoryFromPath(item.filePath), item, (ImageView) holder.getView(R.id.file_image), (ImageView) holder.getView(R.id.file_image_frame));
                    }

                    // In Pick mode the info button is replaced by a checkbox area. The checkbox
                    // image is tagged with the FileInfo itself so fileItemOnClickListener can flip
                    // that exact item.
                    if (isPackMode()) {
                        holder.setVisibility(R.id.file_info, View.GONE);
                        View checkboxArea = holder.getView(R.id.file_checkbox_area);
                        checkboxArea.setVisibility(View.VISIBLE);
                        checkboxArea.setOnClickListener(fileItemOnClickListener);
                        ImageView check = (ImageView) holder.getView(R.id.file_checkbox);
                        boolean selected = item.selected;
                        check.setImageResource(selected ? R.drawable.btn_check_on : R.drawable.btn_check_off);

                        check.setTag(item);
                    } else {
                        // The info button is tagged with the row position for
                        // fileInfoOnClickListener. It is hidden in a media category while the
                        // album list, not an album's contents, is showing.
                        View infoView = holder.getView(R.id.file_info);
                        if (isMediaCategory()&& !showAlbumList) {
                            infoView.setVisibility(View.GONE);
                        } else {
                            infoView.setVisibility(View.VISIBLE);
                            infoView.setOnClickListener(fileInfoOnClickListener);
                            infoView.setTag(position);
                        }
                        holder.setVisibility(R.id.file_checkbox_area, View.GONE);
                    }
                }
            }
        };
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Exactly one of the two views is visible at a time, chosen by viewAlbumGridView.
     */
    private void updateListLayout() {
       if(viewAlbumGridView()){
           mListView.setVisibility(View.GONE);
           mGridView.setVisibility(View.VISIBLE);
       }
       else{
           mListView.setVisibility(View.VISIBLE);
           mGridView.setVisibility(View.GONE);
       }
    }

    /**
     * The dialog is built on first use and reused afterwards. An item tap dismisses it before
     * dispatching, so rename or delete dialogs open on a clean screen. Cancelling clears the
     * single-item selection made by fileInfoOnClickListener.
     */
    private void showInfoDialog() {

        if (operationDialog == null) {
            View contentView = mActivity.getLayoutInflater().inflate(R.layout.operation_dialog, null);
            ListView listview = (ListView) contentView.findViewById(R.id.listview);
            listview.setAdapter(getOperationAdapter());
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    operationDialog.dismiss();
                    switchMenuItem(position);
                }

            });
            operationDialog = new AlertDialog.Builder(mActivity).setView(
                    contentView).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            clearSelection();
                            MyLog.v(TAG, "operationDialog >>>> setOnCancel ");
                        }
                    }
            ).create();
        }
        operationDialog.show();

    }

    /**
     * Parallel to operationNames: the adapter loops over this array's length, and the row order
     * must match the case numbers in switchMenuItem.
     */
    static int[] operationImages = new int[] {
            R.drawable.transparent,
            R.drawable.transparent,
            R.drawable.transparent,
            R.drawable.transparent,
            R.drawable.transparent
    };

    static int[] operationNames = new int[] {
            R.string.operation_rename,
            R.string.operation_copy,
            R.string.operation_move,
            R.string.operation_share,
            R.string.operation_delete
    };

    /**
     * Each row maps the "image" key to imageView and "name" to textView through SimpleAdapter.
     */
    private ListAdapter getOperationAdapter() {
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < operationImages.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("image", operationImages[i]);
            item.put("name", mActivity.getString(operationNames[i]));
            data.add(item);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, data,
                R.layout.operation_item, new String[] { "image", "name" },
                new int[] { R.id.imageView, R.id.textView });
        return simpleAdapter;
    }

    /**
     * Positions come from the info dialog rows: 0 rename, 1 copy, 2 move, 3 share, 4 delete; any
     * other value is ignored.
     */
    private void switchMenuItem(int item) {
        switch (item) {
            case 0: // rename
                onOperationRename();
                break;
            case 1: // copy
                onOperationCopy();
                break;
            case 2: // move
                onOperationMove();
                break;
            case 3: // share
                onOperationShare();
                break;
            case 4: // delete
                onOperationDelete();
                break;
            default:
                break;
        }
    }
    //操作
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * All bar buttons share buttonClick, which dispatches on view id; setupClick skips ids missing
     * from the layout.
     */
    private void setupBar() {

        mNavigationBar = getViewById(R.id.top_layout);
        mActionBar = getViewById(R.id.bottom_layout);
        mPasteFilesBar = getViewById(R.id.paste_files_layout);
        mOperationBar = getViewById(R.id.operation_layout);
        setupClick(mNavigationBar, R.id.back_text);
        setupClick(mNavigationBar, R.id.edit_text);
        setupClick(mNavigationBar, R.id.new_text);
        setupClick(mNavigationBar, R.id.title_text);
        setupClick(mNavigationBar, R.id.cancel_text);
        setupClick(mNavigationBar, R.id.select_all_text);


        setupClick(mOperationBar, R.id.btn_copy);
        setupClick(mOperationBar, R.id.btn_move);
        setupClick(mOperationBar, R.id.btn_paste);
        setupClick(mOperationBar, R.id.btn_delete);
        setupClick(mOperationBar, R.id.btn_cancel);

    }
    //窗口底部
    protected  void updateActionPanel(boolean isEnable){

    }
    /**
     * Holds references to the navigation bar's buttons so visibility updates avoid repeated
     * findViewById calls.
     */
    class NavigationPanel {
        TextView titleTextView;
        View backTextView;
        View editTextView;
        View cancelView;
        View selectAllView;
        View newTextView;
    }

    /**
     * Same caching for the operation bar's copy, move, delete, paste and cancel buttons.
     */
    class OperationPanel {
        View cancelButton;
        View copyButon;
        View moveButton;
        View deleteButton;
        View pasteButton;
    }

    private void createNavigationPanel() {
        navigationPanel = new NavigationPanel();
        navigationPanel.backTextView = mNavigationBar.findViewById(R.id.back_text);
        navigationPanel.titleTextView = (TextView) mNavigationBar.findViewById(R.id.title_text);
        navigationPanel.editTextView = mNavigationBar.findViewById(R.id.edit_text);
        navigationPanel.newTextView = mNavigationBar.findViewById(R.id.new_text);
        navigationPanel.cancelView = mNavigationBar.findViewById(R.id.cancel_text);
        navigationPanel.selectAllView = mNavigationBar.findViewById(R.id.select_all_text);
    }

    /**
     * Pull-to-refresh is allowed only outside Pick mode.
     */
    private void updateNavigationCancel(){
        setPullToRefreshEnabled(!isPackMode());
    }
    private void onItemChanged(){
        updateNavigationCancel();
        updateOperationButtons();
    }

    private void createOperationPanel() {
        operationPanel = new OperationPanel();
        operationPanel.copyButon = mOperationBar.findViewById(R.id.btn_copy);
        operationPanel.moveButton = mOperationBar.findViewById(R.id.btn_move);
        operationPanel.deleteButton = mOperationBar.findViewById(R.id.btn_delete);
        operationPanel.pasteButton = mOperationBar.findViewById(R.id.btn_paste);
        operationPanel.cancelButton = mOperationBar.findViewById(R.id.btn_cancel);
    }

    /**
     * Shows the operation bar only when it has something to do. A pending paste outside the All
     * category hides it. Otherwise it shows in Pick mode or when a paste is pending, and for
     * remote browsing only while the wireless device is connected. Example: local, View mode,
     * empty clipboard gives hidden.
     */
    protected void updateOperationPanel() {
        if (operationPanel == null) {
            createOperationPanel();
        }
        boolean status = false;
        if(!isAllCategory()&&MyMainActivity.FILE_LIST.canPaste()){
            status = false;
        } else if(isPackMode()||MyMainActivity.FILE_LIST.canPaste()){
            if(isSmb){
                if(MyMainActivity.getGlobalConfig().connectedWireless) {
                    status = true;
                }
            } else{
                status = true;
            }
        }
        mOperationBar.setVisibility(status ? View.VISIBLE : View.GONE);
        updatePasteFilesBar(status);
        if (status) {
            updateOperationButtons();
        }

    }

    /**
     * The paste banner needs both a visible operation bar and at least one staged file; its text
     * is formatted with the staged count.
     */
    private void updatePasteFilesBar(boolean status){
        int selectSize = MyMainActivity.FILE_LIST.getSelectedFiles().size();
        mPasteFilesBar.setVisibility(status&&selectSize > 0 ? View.VISIBLE : View.GONE);
        TextView textView = (TextView) mPasteFilesBar.findViewById(R.id.paste_files_textview);
        if (textView != null) {
            textView.setText(mActivity.getString(R.string.paste_files, selectSize));
        }
    }

    /**
     * With a pending paste only Paste and Cancel appear. Otherwise Copy, Move and Delete appear
     * and are enabled only when something is checked.
     */
    private void updateOperationButtons() {
        if (operationPanel == null) {
            createOperationPanel();
        }

        if (MyMainActivity.FILE_LIST.canPaste()) {
            operationPanel.copyButon.setVisibility(View.GONE);
            operationPanel.moveButton.setVisibility(View.GONE);
            operationPanel.deleteButton.setVisibility(View.GONE);
            operationPanel.pasteButton.setVisibility(View.VISIBLE);
            operationPanel.cancelButton.setVisibility(View.VISIBLE);
        } else {
            operationPanel.copyButon.setVisibility(View.VISIBLE);
            operationPanel.moveButton.setVisibility(View.VISIBLE);
            operationPanel.deleteButton.setVisibility(View.VISIBLE);
            operationPanel.pasteButton.setVisibility(View.GONE);
            operationPanel.cancelButton.setVisibility(View.GONE);

            boolean enabled = isInSelection() ;
            operationPanel.copyButon.setEnabled(enabled);
            operationPanel.moveButton.setEnabled(enabled);
            operationPanel.deleteButton.setEnabled(enabled);

        }

    }

    /**
     * Pick mode swaps Edit and Back for Select-all and Cancel; View mode restores Edit and lets
     * updateNavigationBack decide about Back.
     */
    private void updateNavigationPanel() {
        if (navigationPanel == null) {
            createNavigationPanel();
        }

        if (isPackMode()) {
            navigationPanel.selectAllView.setVisibility(View.VISIBLE);
            navigationPanel.cancelView.setVisibility(View.VISIBLE);
            navigationPanel.editTextView.setVisibility(View.GONE);
            navigationPanel.backTextView.setVisibility(View.GONE);
            onItemChanged();
        } else {
            navigationPanel.selectAllView.setVisibility(View.GONE);
            navigationPanel.cancelView.setVisibility(View.GONE);
            navigationPanel.editTextView.setVisibility(View.VISIBLE);
            updateNavigationBack();
        }
    }

    /**
     * Runs on the UI thread; INVISIBLE keeps the title's space in the layout, unlike GONE.
     */
    protected void showNavigation(final boolean isShow){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (navigationPanel != null) {
                    navigationPanel.titleTextView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
                }
                setNavigationEdit(isShow);
            }
        });
    }


    /**
     * Outside All, Back stays visible and leads home. In All below the root, the parent path is
     * stored as the button's tag for onParentPathViewClick, with an empty parent mapped to
     * ROOT_PATH. This method never hides the button itself.
     */
    private void updateNavigationBack() {
        if (navigationPanel == null) {
            createNavigationPanel();
        }
        if(!isAllCategory()){
            navigationPanel.backTextView.setVisibility(View.VISIBLE);
        } else  if(!mRootPath.equals(mCurrentPath)){
            String parentpath = StringUtils.getPathFromFilepath(mCurrentPath);
            if (parentpath.equals("")) {
                parentpath = GlobalConsts.Path.ROOT_PATH;
            }
            navigationPanel.backTextView.setTag(parentpath);
            navigationPanel.backTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Edit is always hidden for pictures and for remote media while the album list is shown;
     * otherwise it follows the show flag. New-folder appears only in the All category.
     */
    private void setNavigationEdit(boolean show) {
        if (navigationPanel == null) {
            createNavigationPanel();
        }

        if(isPictureCategory()){
            navigationPanel.editTextView.setVisibility(View.GONE);
        } else if(isSmb && isMediaCategory() && !showAlbumList){
            navigationPanel.editTextView.setVisibility(View.GONE);
        } else{
            navigationPanel.editTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        navigationPanel.newTextView.setVisibility(isAllCategory()?View.VISIBLE:View.GONE);
    }

    /**
     * The title is computed on the calling thread and applied on the UI thread; a null or empty
     * title hides the view.
     */
    protected void updateNavigationTitle() {
        final String title = getNavigationTitle();
        runOnUiThread(new Runnable() {
            public void run() {
                if (navigationPanel == null) {
                    createNavigationPanel();
                }
                if (title != null && !title.equals("")) {
                    navigationPanel.titleTextView.setText(title);
                    navigationPanel.titleTextView.setVisibility(View.VISIBLE);
                } else {
                    navigationPanel.titleTextView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Fixed category titles come from string resources. Custom uses the saved name with a default
     * fallback, and All falls to the subclass's getTitle.
     */
    private String getNavigationTitle() {
        String title;
        switch (currentCategory) {
            case Music:
                title = mActivity.getString(R.string.window_category_music);
                break;
            case Video:
                title = mActivity.getString(R.string.window_category_video);
                break;
            case Picture:
                title = mActivity.getString(R.string.window_category_picture);
                break;
            case Doc:
                title = mActivity.getString(R.string.window_category_doc);
                break;
            case Apk:
                title = mActivity.getString(R.string.window_category_app);
                break;
            case Custom:
                title =SharedPreferencesHelper.getCustomizeName(mActivity);
                if (TextUtils.isEmpty(title)) {
                    title = mActivity.getString(R.string.my_custom);
                }
                break;
            default:
                title = getTitle();
                break;
        }
        return title;
    }

    /**
     * Inside an album, Back returns to the album list. In All below the root it navigates to the
     * tagged parent path. Anywhere else it reveals the home panel.
     */
    private void onParentPathViewClick(View v){
        if(showAlbumList){
           showAlbumDirs();
        }
        else if (isAllCategory() && !mRootPath.equals(mCurrentPath)) {
            Object tag = v.getTag();
            if (tag != null) {
                String path = (String)tag;
                // An empty tag stands for the root itself.
                if (path.isEmpty()) {
                    mCurrentPath = mRootPath;
                } else {
                    mCurrentPath = path;
                }
                refreshFileList();
            }
        } else{
            onReturn();
        }
    }

    /**
     * A null parent falls back to the navigation bar; a missing child is skipped silently.
     */
    private void setupClick(View view, int id) {
        View view1 = null;
        if(view!=null){
            view1 = view.findViewById(id);
        } else{
            view1 = mNavigationBar.findViewById(id);
        }
        if(view1!=null) {
            view1.setOnClickListener(buttonClick);
        }
    }

    /**
     * Enters Pick mode and refreshes both bars; onDataChanged rebinds rows so the checkbox area
     * replaces the info button.
     */
    private void onEditViewClick() {
        setCurrentMode(Mode.Pick);
        updateNavigationPanel();
        updateOperationPanel();
        onDataChanged();
    }

    /**
     * Captures the move flag before clearing the clipboard, because clearFileInfos resets it.
     * After a cancelled move the current folder is reloaded; otherwise only the selection or the
     * rows are refreshed.
     */
    private void onCancelViewClick() {
        boolean moveState = MyMainActivity.FILE_LIST.isMoveState();
        MyMainActivity.FILE_LIST.clearFileInfos();
        setCurrentMode(Mode.View);
        updateNavigationPanel();
        updateOperationPanel();
        setPullToRefreshEnabled(true);
        if(moveState) {
            refreshFileList();
        } else if(isInSelection()) {
            clearSelection();
        } else{
            onDataChanged();
        }
    }

    /**
     * Same return to View mode as cancel, but it leaves the clipboard alone; used after copy,
     * move, share and delete.
     */
    private void onResetView() {
        setCurrentMode(Mode.View);
        updateNavigationPanel();
        updateOperationPanel();
        setPullToRefreshEnabled(true);
        if(isInSelection()) {
            clearSelection();
        } else{
            onDataChanged();
        }
    }

    /**
     * Toggles: if every row is already checked it clears, otherwise it checks all; then the bars
     * are updated.
     */
    private void onSelectAllViewClick() {
       if(!isSelectedAll()) {
            onOperationSelectAll();
        } else{
            clearSelection();
        }
        onItemChanged();
    }

    private void onOperationSelectAll() {
        // Cleared first so items that were already checked are not added a second time.
        mCheckedFileList.clear();
        ArrayList<FileInfo> fileInfos = getAllFileInfos();
        for (FileInfo fileInfo : fileInfos) {
            fileInfo.selected = true;
            mCheckedFileList.add(fileInfo);
        }
        onDataChanged();
   }

    /**
     * Wires a sort button and, when it matches the active sort method, shows its ascending or
     * descending icon and marks it pressed.
     */
    private void setupWindowClick(View view, int id){
        View button = view.findViewById(id);
        if (button != null) {
            button.setOnClickListener(windowClick);
            switch (id) {
                case R.id.sort_name:
                    if(fileSort.match(SortMethod.name)){
                        ((ImageView)button).setImageResource(fileSort.isAsc()? R.drawable.icon_sort_name_asc:R.drawable.icon_sort_name_des);
                        button.setPressed(true);
                    }
                    break;
                case R.id.sort_time:
                    if(fileSort.match(SortMethod.date)){
                        ((ImageView)button).setImageResource(fileSort.isAsc()? R.drawable.icon_sort_time_asc:R.drawable.icon_sort_time_des);
                        button.setPressed(true);
                    }
                    break;
                case R.id.sort_type:
                    if(fileSort.match(SortMethod.type)){
                        ((ImageView)button).setImageResource(fileSort.isAsc()? R.drawable.icon_sort_type_asc:R.drawable.icon_sort_type_des);
                        button.setPressed(true);
                    }
                    break;
                case R.id.sort_size:
                    if(fileSort.match(SortMethod.size)){
                        ((ImageView)button).setImageResource(fileSort.isAsc()? R.drawable.icon_sort_size_asc:R.drawable.icon_sort_size_des);
                        button.setPressed(true);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a fresh sort dialog each time; its cancel listener nulls winDowDialog so windowClick
     * does not dismiss a stale instance.
     */
    private void onTitleViewClick(View parent) {

        View view = mActivity.getLayoutInflater().inflate(R.layout.menu_window, null);
        setupWindowClick(view, R.id.sort_name);
        setupWindowClick(view, R.id.sort_type);
        setupWindowClick(view,R.id.sort_size);
        setupWindowClick(view, R.id.sort_time);

        winDowDialog = new AlertDialog.Builder( mActivity).setView(
                view).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        MyLog.v(TAG, "winDowDialog >>>> dismiss ");
                        winDowDialog = null;
                    }
                }
        ).create();
        winDowDialog.show();

    }

    /**
     * Opens the bridging screen only while the wireless device is connected; otherwise a message
     * is shown.
     */
    private void onOperationBridgingWifi() {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            IntentBuilder.startActivity(mActivity, BridgingWifiActivity.class);
        } else {
            showMessage(mActivity.getString(R.string.device_unavailable));
        }
    }


    private void onOperationSwitch() {
        if (MyMainActivity.getGlobalConfig().connectedWireless) {
            IntentBuilder.startActivity( mActivity,SwitchActivity.class);
        } else {
            showMessage(mActivity.getString(R.string.device_unavailable));
        }
    }
    /**
     * Remote folder creation needs a connected device. The dialog's onFinish returns
     * doCreateFolder's result to TextInputDialog.
     */
    private void onOperationCreateFolder(){
        if(isSmb && !MyMainActivity.getGlobalConfig().connectedWireless) {
            showMessage(mActivity.getString(R.string.device_unavailable));
        } else {
            TextInputDialog dialog = new TextInputDialog(mActivity, mActivity.getString(R.string.operation_create_folder), mActivity.getString(R.string.operation_create_folder_message), mActivity.getString(R.string.new_folder_name), new OnFinishListener() {
                @Override
                public boolean onFinish(String... params) {
                    return doCreateFolder(params[0]);
                }
            });
            dialog.show();
        }
    }

    /**
     * Clears the selection, then asks the service to create the folder. A returned name means
     * success: the new entry is appended to the list, the list scrolls to its last row, and
     * onFileAppended updates the remote cache. A null name shows a failure dialog. An empty name
     * returns false without a message.
     */
    private boolean doCreateFolder(String name) {
        clearSelection();
        if (!TextUtils.isEmpty(name)) {
            String newName = fileOperationService.createFolder(mCurrentPath, name);
            if (newName != null) {
                FileInfo info=FileInfo.getFileInfo(isSmb,mCurrentPath,newName);
                addSingleFile(info);
                updateListViewSelection(getRefreshableView().getCount() - 1);
                onFileAppended(info);
                return true;
            } else {
                new AlertDialog.Builder(mActivity)
                        .setMessage(mActivity.getString(R.string.fail_to_create_folder))
                        .setPositiveButton(R.string.confirm, null).create().show();
            }
        }
        return false;
    }

    /**
     * Uses the first checked file, which the info dialog path makes the only one. The item is
     * captured before clearSelection, because clearing empties mCheckedFileList.
     */
    private void onOperationRename() {
        if(isInSelection()){
            final FileInfo fileInfo = mCheckedFileList.get(0);
            clearSelection();
            TextInputDialog dialog = new TextInputDialog( mActivity,mActivity.getString(R.string.operation_rename),
                    mActivity.getString(R.string.operation_rename_message), fileInfo.fileName,
                    new OnFinishListener() {
                        @Override
                        public boolean onFinish(String... params) {
                            return doRename(fileInfo, params[0]);
                        }
                    });
            dialog.show();
        }
    }

    /**
     * On success the new path is the old file's folder plus the new name, e.g. /a/b.txt renamed to
     * c.txt becomes /a/c.txt. onFileUpdated runs before the fields change, because it is passed
     * the old name and path. An empty name or a failed rename returns false.
     */
    private boolean doRename(FileInfo fileInfo, String newName) {

        if (!TextUtils.isEmpty(newName)) {
            if (fileOperationService.rename(fileInfo, newName)) {
                String newPath = StringUtils.makePath(
                        StringUtils.getPathFromFilepath(fileInfo.filePath), newName);
                onFileUpdated(fileInfo.fileName,fileInfo.filePath,fileInfo.parentPath,newName,newPath,fileInfo.parentPath);
                fileInfo.fileName = newName;
                fileInfo.filePath = newPath;
                onDataChanged();
                return true;
            } else {
                new AlertDialog.Builder( mActivity)
                        .setMessage(mActivity.getString(R.string.operation_rename_fail))
                        .setPositiveButton(R.string.confirm_know, null).create().show();
            }
        }
        return false;
    }

    /**
     * getSelectedFileList returns the live list, which clearSelection empties, so a copy is taken
     * first.
     */
    private void onOperationDelete() {
        ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();
        selectedFiles.addAll(getSelectedFileList());
        clearSelection();
        doOperationDelete(selectedFiles);
   }


    /**
     * The progress dialog appears only when delete returns true; both buttons restore View mode.
     */
    private void doOperationDelete(ArrayList<FileInfo> fileInfos) {
        final ArrayList<FileInfo> selectedFileInfos = new ArrayList<FileInfo>(fileInfos);
        Dialog dialog = new AlertDialog.Builder( mActivity)
                .setMessage(mActivity.getString(R.string.operation_delete_confirm_message)).setPositiveButton(
                        R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if( fileOperationService.delete(selectedFileInfos)){
                                   MyMainActivity.FILE_LIST.showProgressDialog( R.string.operation_deleting);
                                }
                                onResetView();
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onResetView();
                            }
                        }).create();
        dialog.show();
    }

    private void onOperationCopy() {
        onOperationCopy(getSelectedFileList());
    }

    private void onOperationCopy(ArrayList<FileInfo> fileInfos) {
        MyMainActivity.FILE_LIST.copyFileInfos(fileInfos);
        onResetView();
     }

    /**
     * Stages the checked files as a move, leaves Pick mode and reloads the current folder.
     */
    private void onOperationMove() {
        MyMainActivity.FILE_LIST.moveFileInfos(getSelectedFileList());
        onResetView();
        refreshFileList();
     }

    /**
     * Copies the selection before clearing it and shares only when the copy is non-empty.
     */
    private void onOperationShare() {

        ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();
        selectedFiles.addAll(getSelectedFileList());
        clearSelection();
        onResetView();
        if (!selectedFiles.isEmpty()) {
            ShareController controller = new ShareController(mActivity, isSmb,selectedFiles);
            controller.onShare();
        }
    }

    /**
     * With a pending move, files on the same side as this fragment (both remote or both local) are
     * moved with a progress dialog; mixed sides go through transfer. Otherwise the files are
     * copied. Example: viewing remote with staged local files gives transfer. The clipboard is
     * cleared after dispatch.
     */
    private void onOperationPaste() {
        ArrayList<FileInfo> fileList = MyMainActivity.FILE_LIST.getSelectedFiles();
        if (!fileList.isEmpty()) {
            MyLog.d(TAG, "isMoveState = " + MyMainActivity.FILE_LIST.isMoveState());
            if (MyMainActivity.FILE_LIST.isMoveState()) {

                boolean isMove = false;
                if (fileList.size() > 0) {
                    FileInfo info = fileList.get(0);
                    if (isSmb && info.isSmb || !isSmb && !info.isSmb) {
                        isMove = true;
                    } else {
                        isMove = false;
                    }
                    MyLog.d(TAG, "isSmb = " + isSmb + "  info.isSmb = " + info.isSmb + " isMove = " + isMove);
                }
                if (isMove) {
                    MyLog.d(TAG, "isMove = move");
                    if( fileOperationService.move(mCurrentPath, fileList)) {
                        MyMainActivity.FILE_LIST.showProgressDialog( R.string.operation_file_moving);
                    }
                } else {
                    MyLog.d(TAG, "isMove = transfer");
                    fileOperationService.transfer(mCurrentPath, fileList);
                }

            } else {
                MyLog.d(TAG, "fileOperationService = " + fileOperationService + "   mCurrentPath = " + mCurrentPath);
                fileOperationService.copy(mCurrentPath, fileList);
            }
            MyMainActivity.FILE_LIST.clearFileInfos();
            updateOperationPanel();
        }

    }

    /**
     * Appends one entry, hides the empty view and rebinds rows.
     */
    protected void addSingleFile(FileInfo info) {
        mFileList.add(info);
        showEmptyView(false);
        onDataChanged();
    }

    /**
     * Merges by indexOf, so the match follows FileInfo.equals: an existing entry only has its
     * childrens replaced and new ones are appended. The UI is refreshed unless a media category is
     * showing its album list.
     */
    protected void addFiles(boolean isPullToRefresh,List<FileInfo> infos){
        for(FileInfo info:infos){
            int index = mFileList.indexOf(info);
            if(index!=-1){
                mFileList.get(index).childrens = info.childrens;
            } else{
                mFileList.add(info);
            }
        }
        if(!isMediaCategory()||!showAlbumList) {
            showEmptyView(false);
            onDataChanged();
        }
    }

    /**
     * Ignored while a paste is pending. In Pick mode it toggles the row; outside Pick mode with a
     * selection it only clears; otherwise it enters Pick mode and checks the pressed row. The
     * checkbox image is flipped directly instead of waiting for a rebind.
     */
    private void onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        FileInfo lFileInfo = getItem(position);
        if (lFileInfo == null) {
            MyLog.e(TAG, "file does not exist on position:" + position);
            return;
        }
        if (MyMainActivity.FILE_LIST.canPaste()) {
            return;
        }

        if (isPackMode()) {
            boolean selected = lFileInfo.selected;
            ImageView checkBox = (ImageView) view.findViewById(R.id.file_checkbox);
            checkBox.setImageResource(selected ? R.drawable.btn_check_off : R.drawable.btn_check_on);
            lFileInfo.selected = !selected;
            onCheckItem(lFileInfo);
            onItemChanged();
        } else  if (isInSelection()) {
            clearSelection();
        } else{
            onEditViewClick();
            boolean selected = lFileInfo.selected;
            ImageView checkBox = (ImageView) view.findViewById(R.id.file_checkbox);
            checkBox.setImageResource(selected ? R.drawable.btn_check_off : R.drawable.btn_check_on);
            lFileInfo.selected = selected ? false : true;
            onCheckItem(lFileInfo);
            onItemChanged();
        }
    }

    /**
     * Pick mode toggles the row, but not for pictures. Otherwise any selection is cleared first. A
     * file opens and is added to history; a folder in a media category opens as an album from its
     * childrens; any other folder is loaded by absolute path.
     */
    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyLog.e(TAG, "OnItemClickListener:"+FileBaseFragment.this);
        FileInfo lFileInfo = getItem(position);
        if (lFileInfo == null) {
            MyLog.e(TAG, "file does not exist on position:" + position);
            return;
        }

        if (isPackMode() && !isPictureCategory()) {
            boolean selected = lFileInfo.selected;
            ImageView checkBox = (ImageView) view.findViewById(R.id.file_checkbox);
            checkBox.setImageResource(selected ? R.drawable.btn_check_off : R.drawable.btn_check_on);
            lFileInfo.selected = !selected;
            onCheckItem(lFileInfo);
            onItemChanged();
            return;
        }

        if(isInSelection()){
            clearSelection();
        }

        if (!lFileInfo.isDir) {
            viewFile(lFileInfo);
            addHistory(lFileInfo);
        } else if(isMediaCategory()){
             onRefreshFileList(lFileInfo);
        }   else {
            String path = getAbsoluteName(mCurrentPath, lFileInfo.fileName);
            onRefreshFileList(path);
        }
    }

    //排序
    public void onSortChanged(SortMethod s,boolean asc) {
        fileSort.updateSort(s);
        sortCurrentList();
    }

    /**
     * Sorts mFileList in place with the active comparator, then notifies the visible adapter.
     */
    public void sortCurrentList() {
        Collections.sort(mFileList, fileSort.getComparator());
        onDataChanged();
    }

    public int getItemCount() {
        return mFileList.size();
    }

    public void refreshFileList() {
        onRefreshFileList(mCurrentPath);
    }

    /**
     * Applies only to the list view; the grid keeps its mode.
     */
    protected void disabledPullRefresh(boolean disabled){
        if(mListView!=null){
            mListView.setMode( disabled ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    protected ListView getRefreshableView(){
        return mListView.getRefreshableView();
    }

    /**
     * Posted to the UI thread because data callbacks may arrive from other threads; it also ends
     * any running pull-to-refresh animation on the visible view.
     */
    public void onDataChanged(){
       runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(viewAlbumGridView()){
                    mGridAdapter.notifyDataSetChanged();
                    mGridView.onRefreshComplete();
                } else{
                    mListAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete();
                }
            }
        });
   }

    public void runOnUiThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if(mListView instanceof PullToRefreshListView) {
                // The inner list's position is lowered by one before lookup, so the first data row
                // maps to index 0; a non-data row becomes -1, which getItem turns into null.
                onListItemLongClick(parent, view, position - 1, id);
            } else{
                onListItemLongClick(parent, view, position, id);
            }
            return true;
        }
    };


    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyLog.v(TAG, "OnItemClickListener:" + position);
            // Grid positions map straight to mFileList, while list positions are lowered by one as
            // in the long-click handler.
            if(viewAlbumGridView()){
                onListItemClick(parent, view, position, id);
            } else if(mListView instanceof PullToRefreshListView) {
                onListItemClick(parent, view, position - 1, id);
            } else{
                onListItemClick(parent, view, position, id);
            }
        }
    };

    private final PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
            // Ignored in Pick mode so a pull does not reload under an active selection.
            if (!isPackMode()) {
                onPullToRefreshFileList(mCurrentPath);
            }
        }
    };

    /**
     * 返回上一级
     *
     * @return
     */
    private boolean onOperationUpLevel() {
        boolean isOperated = false;
        if (!mRootPath.equals(mCurrentPath)) {
            String path = new File(mCurrentPath).getParent();
            onRefreshFileList(path);
            isOperated = true;
        }
        return isOperated;
    }

    /**
     * Updates the layout before the title and the operation bar, then reloads the current path
     * under the new category.
     */
    public void setFileCategory(FileCategory fileCategory){
        currentCategory = fileCategory;
        updateListLayout();
        updateNavigationTitle();
        updateOperationPanel();
        refreshFileList();
    }

    /**
     * A null category counts as All.
     */
    protected boolean isAllCategory() {
        return currentCategory == null || currentCategory.equals(FileCategory.All);
    }

    protected FileCategory getCurrentCategory(){
        return currentCategory;
    }

    protected boolean isMediaCategory() {
        // Doc counts as a media category alongside Picture, Video and Music.
        return currentCategory != null && (currentCategory.equals(FileCategory.Picture) || currentCategory.equals(FileCategory.Doc) || currentCategory.equals(FileCategory.Video) || currentCategory.equals(FileCategory.Music));
    }

    protected boolean isPictureCategory() {
        return currentCategory != null && currentCategory.equals(FileCategory.Picture) ;
    }

    private boolean checkFileCategory(){
        return false;
    }

    /**
     * Leaves any open album and empties mAlbumList before switching. The customize tile needs
     * saved customize info with extensions; without it a toast shows and the customize screen
     * opens instead.
     */
    private final View.OnClickListener categoryListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            showAlbumList = false;
            if(mAlbumList!=null){
                mAlbumList.clear();
            }
            switch (view.getId()) {
                case R.id.image_layout:
                    homeLayout.setVisibility(View.GONE);
                    setFileCategory(FileCategory.Picture);
                    break;
                case R.id.video_layout:
                    homeLayout.setVisibility(View.GONE);
                    setFileCategory(FileCategory.Video);
                    break;
                case R.id.music_layout:
                    homeLayout.setVisibility(View.GONE);
                    setFileCategory(FileCategory.Music);
                    break;
                case R.id.document_layout:
                    homeLayout.setVisibility(View.GONE);
                    setFileCategory(FileCategory.Doc);
                    break;
                case R.id.allfile_layout:
                    homeLayout.setVisibility(View.GONE);
                    setFileCategory(FileCategory.All);
                    break;
                case R.id.customize_layout: {
                    CustomizeInfo customizeInfo = SharedPreferencesHelper.getCustomizeInfo(mActivity);
                    if(customizeInfo!=null&&customizeInfo.hasExt()) {
                        homeLayout.setVisibility(View.GONE);
                        setFileCategory(FileCategory.Custom);
                    } else{
                        Toast.makeText(mActivity, R.string.my_custom_message,Toast.LENGTH_LONG).show();
                        IntentBuilder.startActivity(mActivity, CustomCategoryActivity.class);
                    }
                    break;
                }
            }
        }
    };


    /**
     * Skips the root path and a missing device id; the DAO write runs through FILE_LIST.execute
     * instead of inline.
     */
    public void addHistory(final FileInfo info) {

        if(!mRootPath.equals(info.filePath)) {
            final String deviceId = getDevice();
            if (deviceId != null && !deviceId.equals("")) {
                MyMainActivity.FILE_LIST.execute(new Runnable() {
                    public void run() {
                        pathInfoDao.saveInfo(new PathInfo(deviceId, info.fileName, info.filePath, info.modifiedDate, info.fileSize));
                    }
                });
            }
        }
    }

    public void clearHistory() {

        final String deviceId = getDevice();
        if(deviceId!=null&&!deviceId.equals("")) {
            MyMainActivity.FILE_LIST.execute(new Runnable() {
                public void run() {
                    pathInfoDao.delete(deviceId);
                }
            });
        }
    }

    /**
     * Dismisses any previous history dialog, then reads this device's entries synchronously.
     * Picking an entry sets the path, with an empty path meaning root, and switches to All, which
     * reloads.
     */
    protected void onHistory() {
        if(historyDialog!=null){
            historyDialog.dismiss();
            historyDialog = null;
        }
        View view = LayoutInflater.from(mActivity).inflate(R.layout.history_list, null);
        ListView listView = (ListView) view.findViewById(R.id.history_listview);
        final ArrayList<PathInfo> list = new ArrayList<PathInfo>();
        list.addAll(pathInfoDao.getInfosByDevice(getDevice()));

        final CustomAdapter<PathInfo> adapter = new CustomAdapter<PathInfo>(mActivity, R.layout.history_item, list) {

            @Override
            public void convert(ViewHolder holder, int position, PathInfo itme) {
                holder.setText(R.id.item_text, itme.name);
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                historyDialog.dismiss();
                historyDialog = null;
                PathInfo info = (PathInfo) adapter.getItem(position);
                if (info != null && info.path != null) {
                    // Assigned before setFileCategory so that its refresh loads the chosen path.
                    mCurrentPath = info.path.isEmpty() ? mRootPath : info.path;
                    setFileCategory(FileCategory.All);
                }
            }
        });

        historyDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.window_history).setView(view)
                .setNegativeButton(R.string.window_history_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        historyDialog.dismiss();
                        historyDialog = null;
                        clearHistory();
                    }
                }).create();
        historyDialog.show();
    }

    /**
     * Steps are tried in order: leave Pick mode, stay on home, leave an album, climb one level in
     * All, otherwise show home. Returns false only when the home panel is already visible, so the
     * caller can handle the press.
     */
    @Override
    public boolean onBackPressed() {
        boolean isOperated = false;
        // Any checked items are cleared first, whatever branch follows.
        if (isInSelection()) {
            clearSelection();
        }

        if(isPackMode()){
            onCancelViewClick();
            isOperated = true;
        } else if (checkFileCategory()) {
            isOperated = true;
        } else if(isHomeVisibility()){
            isOperated = false;
        } else if(showAlbumList){
            showAlbumDirs();
            isOperated = true;
        } else if (isAllCategory() && !mRootPath.equals(mCurrentPath)) {
            isOperated = onOperationUpLevel();
        } else{
            onReturn();
            isOperated = true;
        }

        return isOperated;
    }


    /**
     * Enters the loading state for a new path: empties the list, records the path, updates Back,
     * shows the spinner and disables pull-to-refresh and item taps until results arrive.
     */
    protected void initListView(final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFileList.clear();
                updatePath(path);
                updateNavigationBack();
                sortCurrentList();
                showProgressView(true);
                showEmptyView(false);
                setPullToRefreshEnabled(false);
                setEnabled(false);
            }//end run
        });
    }

    protected void setPullToRefreshEnabled(final boolean enabled) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListView.setPullToRefreshEnabled(enabled);
            }
        });
    }

    protected View getViewById(int id) {
        return  mRootView.findViewById(id);
    }

    protected void showProgressView(boolean show) {
        if(progressView == null) {
            progressView = getViewById(R.id.progress_view);
        }
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showEmptyView(boolean show) {
        if(emptyView == null) {
            emptyView = getViewById(R.id.empty_view);
        }
        emptyView.setVisibility(show?View.VISIBLE:View.GONE);
    }


    /**
     * The grid is used only for pictures while the album list, not one album's contents, is shown.
     */
    private boolean viewAlbumGridView(){
        return isPictureCategory()&&!showAlbumList;
    }

    /**
     * Grid mode replaces the list without scrolling. List mode replaces, sorts, re-enables input
     * and scrolls to pos; refreshAlbumList runs right away, not inside the posted task.
     */
    protected void updateListView(boolean isPullToRefresh,final List<FileInfo> fileList, final String filepath, final int pos) {

        if(viewAlbumGridView()){
            updateGridView(fileList, filepath, pos);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFileList.clear();
                    mFileList.addAll(fileList);
                    sortCurrentList();
                    showProgressView(false);
                    // The empty view follows the incoming list size, so an empty result shows the
                    // placeholder.
                    showEmptyView(fileList.size() == 0);
                    setPullToRefreshEnabled(true);
                    setEnabled(true);
                    updateListViewSelection(pos);
                }
            });
            refreshAlbumList(isPullToRefresh);
        }
    }

    protected void updateGridView(final List<FileInfo> fileList, final String filepath, final int pos){

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFileList.clear();
                mFileList.addAll(fileList);
                sortCurrentList();
                showProgressView(false);
                showEmptyView(fileList.size() == 0);
                setPullToRefreshEnabled(true);
                setEnabled(true);
            }
        });

    }
    /**
     * Inside an album a refresh re-locates the album; otherwise it rebinds the existing mFileList
     * and ends the loading state.
     */
    protected void refreshListView(final boolean isPullToRefresh){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isMediaCategory()&&showAlbumList){
                    refreshAlbumList(isPullToRefresh);
                } else {
                    onDataChanged();
                    showProgressView(false);
                    showEmptyView(mFileList.size() == 0);
                    setPullToRefreshEnabled(true);
                    setEnabled(true);
                }
            }
        });
    }

    /**
     * Used when a load yields nothing to show: it empties the list and stops the spinner and
     * refresh animation without showing the empty view.
     */
    protected void resetView(final String filepath) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFileList.clear();
                sortCurrentList();
                mListView.onRefreshComplete();
                showProgressView(false);
                setPullToRefreshEnabled(true);
                setEnabled(true);
            }
        });
    }

    private void updatePath(String path) {
        mCurrentPath = path;
    }

    /**
     * Does nothing when nothing is checked, so it causes no extra rebind; otherwise it clears each
     * selected flag before emptying the list.
     */
    public void clearSelection() {
        if (mCheckedFileList.size() > 0) {
            for (FileInfo fileInfo : mCheckedFileList) {
                if (fileInfo != null) {
                    fileInfo.selected = false;
                }
            }
            mCheckedFileList.clear();
            onDataChanged();
        }
    }

    /**
     * Returns the live list, not a copy; callers that clear the selection afterwards must copy it
     * first.
     */
    public ArrayList<FileInfo> getSelectedFileList() {
        return mCheckedFileList;
    }

    /**
     * Adds or removes according to the flag already set by the caller; it always returns true.
     */
    private boolean onCheckItem(FileInfo f) {
        if (f.selected) {
            mCheckedFileList.add(f);
        } else {
            mCheckedFileList.remove(f);
        }
        return true;
    }

    public ArrayList<FileInfo> getAllFileInfos() {
        return mFileList;
    }

    /**
     * An empty folder never counts as fully selected, so select-all on it is a no-op.
     */
    private boolean isSelectedAll() {
        return mFileList.size() != 0 && mCheckedFileList.size() == mFileList.size();
    }

    /**
     * Posted to the list view so the selection applies after the adapter's pending layout.
     */
    private void updateListViewSelection(final int pos) {
        mListView.post(new Runnable() {
            public void run() {
                getRefreshableView().setSelection(pos);
            }
        });
    }

    /**
     * Returns null for any index outside the list, including the -1 produced by the position
     * adjustment.
     */
    private FileInfo getItem(int pos) {
        return pos >= 0 && pos <= mFileList.size() - 1 ? mFileList.get(pos) : null;
    }

    public enum Mode{
        View,
        Pick
    };

    /**
     * Makes the tapped row the only selection, then opens the operation dialog, whose actions read
     * mCheckedFileList.
     */
    private final View.OnClickListener fileInfoOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            assert v != null && v.getTag() != null;
            clearSelection();
            int pos = (Integer) v.getTag();
            FileInfo fileInfo = FileBaseFragment.this.getItem(pos);
            if (fileInfo != null) {
                mCheckedFileList.add(fileInfo);
                showInfoDialog();
            }
        }
    };

    /**
     * Flips the tagged FileInfo's flag, updates the checked list and redraws only this checkbox,
     * then refreshes the bar buttons.
     */
    private final View.OnClickListener fileItemOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView img = (ImageView)v.findViewById(R.id.file_checkbox);
            assert img != null && img.getTag() != null;
            FileInfo tag = (FileInfo)img.getTag();
            tag.selected = !tag.selected;
            if(onCheckItem(tag)){
                img.setImageResource(tag.selected?R.drawable.btn_check_on:R.drawable.btn_check_off);
            } else{
                tag.selected = !tag.selected?true:false;
            }
            onItemChanged();

        }
    };

    /**
     * Shared dispatcher for both bars; the title opens the category popup, created once and shown
     * with the current category and sort.
     */
    private final View.OnClickListener buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_text:
                    onParentPathViewClick(v);
                    break;
                case R.id.title_text:
                    if(mCategoryWindow == null) {
                        mCategoryWindow = new FileCatgoryPopupWindow(mActivity);
                    }
                    mCategoryWindow.setWindownListener(windowClick);
                    mCategoryWindow.showWindow(v,currentCategory,fileSort);
                    break;
                case R.id.edit_text:
                    onEditViewClick();
                    break;
                case R.id.cancel_text:
                    onCancelViewClick();
                    break;
                case R.id.new_text:
                    onOperationCreateFolder();
                    break;
                case R.id.select_all_text:
                    onSelectAllViewClick();
                    break;
                case R.id.btn_copy:
                    onOperationCopy();
                    break;
                case R.id.btn_move:
                    onOperationMove();
                    break;
                case R.id.btn_paste:
                    onOperationPaste();
                    break;
                case R.id.btn_delete:
                    onOperationDelete();
                    break;
                case R.id.btn_cancel:
                    onCancelViewClick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every sort button passes true for ascending, leaving the direction to FileSort; an open sort
     * dialog is then dismissed and released.
     */
    private final View.OnClickListener windowClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sort_name:
                    onSortChanged(SortMethod.name,true);
                    break;
                case R.id.sort_time:
                    onSortChanged(SortMethod.date,true);
                    break;
                case R.id.sort_type:
                    onSortChanged(SortMethod.type,true);
                    break;
                case R.id.sort_size:
                    onSortChanged(SortMethod.size,true);
                    break;
            }

            if(winDowDialog != null &&winDowDialog.isShowing()) {
                winDowDialog.dismiss();
                winDowDialog = null;
            }
        }
    };

    /**
     * If no activity can open the file, the failure is only logged.
     */
    public void viewFile(FileInfo fileInfo) {
        MyLog.v(TAG, "ViewFile: " + fileInfo);
        try {
            IntentBuilder.viewFile(mActivity, fileInfo.filePath,fileInfo.isSmb,this);
        } catch (ActivityNotFoundException e) {
            MyLog.e(TAG, "fail to view file: " + e.toString());
        }
    }

    /**
     * Avoids a double separator at the root: "/" with "x" gives "/x", while "/a" with "x" gives
     * "/a/x".
     */
    private String getAbsoluteName(String path, String name) {
        return path.equals(File.separator) ? (path + name) : (path + File.separator + name);
    }

    /**
     * One stack entry pairing a folder path with its first visible row.
     */
    class PathScrollPositionItem {
        String path;
        int pos;

        PathScrollPositionItem(String s, int p) {
            path = s;
            pos = p;
        }
    }

    private int getFirstVisiblePosition() {
        return getRefreshableView().getFirstVisiblePosition();
    }


    /**
     * 路径位置记录
     */
    protected ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<PathScrollPositionItem>();
    /**
     * Keeps a stack of ancestor folders and their scroll rows. Going deeper pushes the previous
     * folder with its row, or updates the top entry. Otherwise it counts leading entries that
     * prefix the new path, returns the deepest one's row and drops it and all later entries.
     * Example: stack /a(5), /a/b(12), moving to /a returns 5 and empties the stack. Matching is
     * plain string prefix, so /ab also matches /a.
     */
    protected int computeScrollPosition(String path) {

        int pos = 0;
        // calc the scroll position referred to the mPreviousPath
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)){

                int firstVisiblePosition = getFirstVisiblePosition();
                if(mScrollPositionList.size()==0 || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).path)) {
                    // save current level record
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePosition));
                    MyLog.i(TAG, "computeScrollPosition: add item: " + mPreviousPath + " " + firstVisiblePosition
                            + " stack count:" + mScrollPositionList.size());
                } else  {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).pos = firstVisiblePosition;
                    pos = firstVisiblePosition;
                    MyLog.i(TAG, "computeScrollPosition: update item: " + mPreviousPath + " " + firstVisiblePosition
                            + " stack count:" + mScrollPositionList.size());
                }
            } else {
                int i;
                for (i = 0; i < mScrollPositionList.size()
                        && path.startsWith(mScrollPositionList.get(i).path); i++) {
                }
                if (i > 0){
                    pos = mScrollPositionList.get(i - 1).pos;
                }
                for (int j = mScrollPositionList.size() - 1; j >= i - 1 && j >= 0; j--) {
                    mScrollPositionList.remove(j);
                }
            }
        }
        MyLog.i(TAG, "computeScrollPosition: result pos: " + path + " " + pos
                + " stack count:" + mScrollPositionList.size());
        mPreviousPath = path;

        return pos;
    }


    //接口方法

    @Override
    public void onProgressStart() {
        MyMainActivity.FILE_LIST.onScreenAcquire();
    }

    /**
     * The selection clear and reload run on the UI thread, while the progress dialog is hidden and
     * the screen released on the calling thread.
     */
    @Override
    public void onProgressFinish() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearSelection();
                refreshFileList();
            }
        });


        MyMainActivity.FILE_LIST.hideProgressDialog();
        MyMainActivity.FILE_LIST.onScreenRelease();
    }

    @Override
    public void onFileChanged(String path, String[] filePaths) {

    }

    /**
     * Only remote files touch the cache: the row is removed under the device serial sn, and the
     * device is told to refresh the parent folder.
     */
    @Override
    public void onFileDeleted(FileInfo info) {
        if(info!=null&&info.isSmb) {
            fileInfoDao.delete(MyMainActivity.getGlobalConfig().sn, info.fileName, info.filePath);

            if (info.isSmb) {
                filelistUpdate(info.parentPath);
            }
        }
    }

    /**
     * In All the cached entry is filed under its parent path; in other categories it is filed
     * under the category. The device update is posted to mHandler.
     */
    @Override
    public void onFileAppended(final FileInfo info) {
        if(info!=null&&info.isSmb) {
            if(isAllCategory()) {
                fileInfoDao.addInfo(MyMainActivity.getGlobalConfig().sn, info.parentPath, info);
            } else {
                fileInfoDao.addInfo(MyMainActivity.getGlobalConfig().sn, getCurrentCategory(), info);
            }

            if (info.isSmb) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLog.d(TAG, "onFileAppended parentPath = " + info.parentPath);
                        filelistUpdate(info.parentPath);
                    }
                });
            }
        }
    }

    /**
     * Checks this fragment's isSmb, not the file's flag, then updates the cached row and notifies
     * the old parent folder.
     */
    @Override
    public void onFileUpdated(String name,String path,String parentPath,String newName,String newPath,String newParentPath) {
        if(isSmb) {
            fileInfoDao.updateInfo(MyMainActivity.getGlobalConfig().sn,name, path,  parentPath,newName, newPath, newParentPath);
            if (isSmb) {
                filelistUpdate(parentPath);
            }
        }
    }

    /**
     * True while one album's children are shown; showAlbumPath holds that album's path for
     * re-locating it after a refresh.
     */
    private boolean showAlbumList = false;
    private String  showAlbumPath;

    /**
     * Leaves the open album and reloads mAlbumList into the grid with no scroll position.
     */
    private void showAlbumDirs(){
        showAlbumList = false;
        showAlbumPath = null;
        setNavigationEdit(true);
        updateListLayout();
        sortCurrentList();
        updateGridView(mAlbumList,null,0);
    }

    /**
     * Opens an album: records its path, switches to list layout, because viewAlbumGridView is now
     * false, and shows its children.
     */
    public void onRefreshFileList(FileInfo fileInfo){
        showAlbumList = true;
        showAlbumPath = fileInfo.filePath;
        setNavigationEdit(true);
        updateListLayout();
        updateListView(false,fileInfo.childrens,null,0);
    }

    /**
     * Acts only after a pull-to-refresh inside an album. It looks the album up again in the
     * refreshed mAlbumList by exact path or by getFilepath of the entry's path and reopens it. If
     * nothing matches, it falls back to the album list.
     */
    protected void refreshAlbumList(boolean isPullToRefresh) {
        if( isPullToRefresh && isMediaCategory() && showAlbumList){
            boolean status = false;
            if(!TextUtils.isEmpty(showAlbumPath) && !mAlbumList.isEmpty()){
                for(FileInfo fileInfo:mAlbumList) {
                    if(fileInfo.filePath !=null && (showAlbumPath.equals(fileInfo.filePath)||showAlbumPath.equals(StringUtils.getFilepath(fileInfo.filePath)))) {
                        status = true;
                        onRefreshFileList(fileInfo);
                        break;
                    }
                }
            }
            if(!status){
                showAlbumDirs();
            }
        }
    }

    /**
     * Turns a local path into one relative to the share root: the root itself becomes "/",
     * otherwise occurrences of the root are removed and a leading slash is ensured. Example: root
     * /mnt/share and /mnt/share/photos give /photos. The response is only logged and any exception
     * is printed and swallowed.
     */
    protected void filelistUpdate(String filePath){
        try {
    		String path;
    		if(filePath.equals(mRootPath))
    			path = "/";
    		else
    			path = filePath.replace(mRootPath, "");

    		if (!path.startsWith("/"))
    			path = "/" + path;

            HttpConnection.filelistUpdate(mActivity, path,new AsyncHttpResponseHandler() {
 				@SuppressLint("UseValueOf")
 				@Override
 				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
 					MyLog.d(TAG, "onSuccess, ");
 				}
 				@Override
 				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
 					MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " "+ error.getMessage());
 				}
 		    });

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}
