/*
 * Abstract home screen that shows two storage rings, one for local external storage and one for a
 * wireless device, plus a row of file-category tiles. onCreateView inflates the layout, registers
 * with EventBus and calls init. init binds and styles the views according to isSmb, requests a
 * media scan, fills the local ring from StatFs, and then calls the subclass's initData. The
 * wireless ring is filled later by updateWirelessFlashSize, which subclasses call from event
 * handlers. A tile tap opens StorageListActivity, and orientation changes resize the rings and
 * icons.
 */
package com.velrelin.yuwei.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.CustomCategoryActivity;
import com.velrelin.yuwei.activity.FileCategoryHelper;
import com.velrelin.yuwei.activity.IntentBuilder;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.activity.StorageListActivity;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.DensityUtils;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.value.CustomizeInfo;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses implement initData, and they must call setSmb before onCreateView if they want the
 * SMB layout variant.
 */
public abstract class FileHomeFragment extends CustomFragment{

    private static final String TAG = FileHomeFragment.class.getSimpleName();
    /**
     * getViewById searches this view, so lookups work only after onCreateView has assigned it.
     */
    private View mRootView;
    protected Activity mActivity;

    /**
     * The local card's ring, name and size text; only readSDCard and the style and size code write
     * to them.
     */
    protected DonutProgress myDeviceProgress;
    protected TextView ivMyDeviceName;
    protected TextView ivMyDeviceSize;

    /**
     * The wireless card's ring and labels; their values come only through updateWirelessFlashSize.
     */
    protected DonutProgress wirelessProgress;
    protected TextView ivWirelessName;
    protected TextView ivWirelessSize;

    /**
     * The icons are kept as fields so that onConfigurationChanged can resize them.
     */
    protected ImageView ivImage;
    protected ImageView ivVideo;
    protected ImageView ivMusic;
    protected ImageView ivDocument;
    protected ImageView ivAllFile;
    protected ImageView ivCustom;

    /**
     * One listener serves every tile and maps the clicked id to a FileCategory. The custom tile
     * opens the list only once a CustomizeInfo with extensions has been saved. Otherwise it shows
     * a hint toast and opens CustomCategoryActivity so the user can define one.
     */
    private View.OnClickListener categoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_layout:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Picture);
                    break;
                case R.id.video_layout:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Video);
                    break;
                case R.id.music_layout:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Music);
                    break;
                case R.id.document_layout:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Doc);
                    break;
                case R.id.allfile_layout:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.All);
                    break;
                case R.id.customize_layout:
                    final CustomizeInfo customInfo = SharedPreferencesHelper.getCustomizeInfo(mActivity);
                    if (customInfo == null || !customInfo.hasExt()) {
                        Toast.makeText(mActivity, R.string.my_custom_message, Toast.LENGTH_LONG).show();
                        IntentBuilder.startActivity(mActivity, CustomCategoryActivity.class);
                    } else {
                        gotoStorageListPage(FileCategoryHelper.FileCategory.Custom);
                    }
                    break;
            }
        }
    };

    /**
     * gotoStorageListPage forwards this flag on every tap, but initHomeView reads it only once per
     * view creation.
     */
    private boolean isSmb;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(TAG, "--onCreateView--");
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.file_home, container, false);
        // This is paired with unregister in onDestroyView, so subscribers get events only while
        // the view exists. EventBus rejects a subscriber class that has no @Subscribe methods, so
        // every concrete subclass must declare one.
        EventBus.getDefault().register(this);
        init();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        MyLog.d(TAG, "=======onDestroyView=======");
    }

    /**
     * Colours and the custom tile follow this flag only if it is set before onCreateView, because
     * initHomeView reads it once.
     */
    protected void setSmb(boolean isSmb) {
        this.isSmb = isSmb;
    }

    private void initHomeView() {
        MyLog.d(TAG, "-initHomeView-isSmb =>>>>>>>>>>>> " + isSmb);

        myDeviceProgress = (DonutProgress) getViewById(R.id.mydevice_progress);
        ivMyDeviceName = (TextView) getViewById(R.id.iv_mydevice_name);
        ivMyDeviceSize = (TextView) getViewById(R.id.iv_mydevice_size);

        wirelessProgress = (DonutProgress) getViewById(R.id.wireless_progress);
        ivWirelessName = (TextView) getViewById(R.id.iv_wireless_name);
        ivWirelessSize = (TextView) getViewById(R.id.iv_wireless_size);

        ivImage = (ImageView) getViewById(R.id.iv_image);
        ivVideo = (ImageView) getViewById(R.id.iv_video);
        ivMusic = (ImageView) getViewById(R.id.iv_music);
        ivDocument = (ImageView) getViewById(R.id.iv_document);
        ivAllFile = (ImageView) getViewById(R.id.iv_all_file);
        ivCustom = (ImageView) getViewById(R.id.iv_custom);

        // The five fixed tiles share categoryListener; the custom tile is wired only in the isSmb
        // branch below.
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

        // In SMB mode the wireless card gets the B6 ring with white text and the local card drops
        // to T3; the non-SMB branch does the reverse. The custom tile is made visible here and
        // titled with the saved name.
        if(isSmb){
            View customizeLayout = getViewById(R.id.customize_layout);
            customizeLayout.setVisibility(View.VISIBLE);
            customizeLayout.setOnClickListener(categoryListener);

            String title = SharedPreferencesHelper.getCustomizeName(mActivity);
            myDeviceProgress.setFinishedStrokeColor(getResources().getColor(R.color.T3));
            myDeviceProgress.setInnerBottomTextColor(getResources().getColor(R.color.T3));
            ivMyDeviceName.setTextColor(getResources().getColor(R.color.T3));
            ivMyDeviceSize.setTextColor(getResources().getColor(R.color.T3));
            wirelessProgress.setFinishedStrokeColor(getResources().getColor(R.color.B6));
            wirelessProgress.setInnerBottomTextColor(getResources().getColor(R.color.B6));
            ivWirelessName.setTextColor(getResources().getColor(R.color.white));
            ivWirelessSize.setTextColor(getResources().getColor(R.color.white));
            updateCustomize(title);
        } else {
            myDeviceProgress.setFinishedStrokeColor(getResources().getColor(R.color.B6));
            myDeviceProgress.setInnerBottomTextColor(getResources().getColor(R.color.B6));
            ivMyDeviceName.setTextColor(getResources().getColor(R.color.white));
            ivMyDeviceSize.setTextColor(getResources().getColor(R.color.white));
            wirelessProgress.setFinishedStrokeColor(getResources().getColor(R.color.T3));
            wirelessProgress.setInnerBottomTextColor(getResources().getColor(R.color.T3));
            ivWirelessName.setTextColor(getResources().getColor(R.color.T3));
            ivWirelessSize.setTextColor(getResources().getColor(R.color.T3));
        }

        // The scan is only requested; readSDCard runs straight after it and does not wait for it
        // to finish.
        updataMedia();
        readSDCard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is read from the current resources, not from newConfig, and the bound
        // fields are used, so onCreateView must already have run. Landscape sets the rings to 70dp
        // with a 14dp inner text and the icons to 50dp. Portrait sets 100dp, 18dp and 70dp. Any
        // other orientation changes nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) myDeviceProgress.getLayoutParams();
            llParam.height = DensityUtils.dip2px(getActivity(), 70);
            llParam.width = DensityUtils.dip2px(getActivity(), 70);
            myDeviceProgress.setLayoutParams(llParam);
            myDeviceProgress.setAttributeResourceId(R.drawable.btn_mydevice_white_land);
            myDeviceProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 14));
            ivMyDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            ivMyDeviceSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            LinearLayout.LayoutParams llParam1 = (LinearLayout.LayoutParams) wirelessProgress.getLayoutParams();
            llParam1.height = DensityUtils.dip2px(getActivity(), 70);
            llParam1.width = DensityUtils.dip2px(getActivity(), 70);
            wirelessProgress.setLayoutParams(llParam1);
            wirelessProgress.setAttributeResourceId(R.drawable.btn_wireless_white_land);
            wirelessProgress.setInnerBottomTextSize((DensityUtils.dip2px(getActivity(), 14)));
            ivWirelessName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            ivWirelessSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            resetImageLayoutParam(ivImage,50,50);
            resetImageLayoutParam(ivVideo,50,50);
            resetImageLayoutParam(ivMusic,50,50);
            resetImageLayoutParam(ivDocument,50,50);
            resetImageLayoutParam(ivAllFile,50,50);
            resetImageLayoutParam(ivCustom,50,50);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout.LayoutParams llParam = (LinearLayout.LayoutParams) myDeviceProgress.getLayoutParams();
            llParam.height = DensityUtils.dip2px(getActivity(), 100);
            llParam.width = DensityUtils.dip2px(getActivity(), 100);
            myDeviceProgress.setLayoutParams(llParam);
            myDeviceProgress.setAttributeResourceId(R.drawable.btn_mydevice_white_port);
            myDeviceProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 18));
            ivMyDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            ivMyDeviceSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            LinearLayout.LayoutParams llParam1 = (LinearLayout.LayoutParams) wirelessProgress.getLayoutParams();
            llParam1.height = DensityUtils.dip2px(getActivity(), 100);
            llParam1.width = DensityUtils.dip2px(getActivity(), 100);
            wirelessProgress.setLayoutParams(llParam1);
            wirelessProgress.setAttributeResourceId(R.drawable.btn_wireless_white_port);
            wirelessProgress.setInnerBottomTextSize(DensityUtils.dip2px(getActivity(), 18));
            ivWirelessName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            ivWirelessSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            resetImageLayoutParam(ivImage,70,70);
            resetImageLayoutParam(ivVideo,70,70);
            resetImageLayoutParam(ivMusic,70,70);
            resetImageLayoutParam(ivDocument,70,70);
            resetImageLayoutParam(ivAllFile,70,70);
            resetImageLayoutParam(ivCustom,70,70);
        }
        super.onConfigurationChanged(newConfig);
    }
    /**
     * The dp values are converted to pixels; the cast requires each icon's parent to be a
     * LinearLayout.
     */
    private void resetImageLayoutParam(ImageView image,int Width,int Height){
        LinearLayout.LayoutParams imageLayoutParam = (LinearLayout.LayoutParams) image.getLayoutParams();
        imageLayoutParam.width = DensityUtils.dip2px(getActivity(), Width);
        imageLayoutParam.height = DensityUtils.dip2px(getActivity(), Height);
        image.setLayoutParams(imageLayoutParam);
    }

    /**
     * The label is looked up on every call and nothing happens if the layout lacks it; a null or
     * empty title falls back to the my_custom string.
     */
    protected void updateCustomize(String title) {
        TextView customizeTextview = (TextView) getViewById(R.id.customize_textview);
        if (customizeTextview != null) {
            customizeTextview.setText(TextUtils.isEmpty(title) ? mActivity.getString(R.string.my_custom) : title);
        }
    }


    /**
     * Asks the system to rescan the external storage root. From KitKat on it sends a scan-file
     * request for that directory; older versions get a media-mounted broadcast for the same path.
     * It needs an attached activity.
     */
    private void updataMedia(){
        MyLog.d(TAG, "updataMedia SDK_INT : "+Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            MyLog.d(TAG, "updataMedia path: "+path);
            Uri contentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
        } else {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Runs only when external storage is mounted; otherwise the ring and labels keep their layout
     * values.
     */
    private void readSDCard() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            long totalSize = blockSize * blockCount;
            long availSize = blockSize * availCount;
            // The used share is 1 − avail/total in float, truncated. For example, 4096-byte blocks
            // with 1,000,000 total and 250,000 free give 1,024,000,000 of 4,096,000,000 bytes
            // free, a ratio of 0.25, so 75.
            long percent = (long) ((1 - ((float)availSize / (float)totalSize)) * 100);
            myDeviceProgress.setProgress(percent);
            myDeviceProgress.setInnerBottomText(percent + "%");
            ivMyDeviceSize.setText(StringUtils.formetFileSize(totalSize-availSize) + "/" + StringUtils.formetFileSize(totalSize));
        }
    }

    /**
     * Subclass hook that runs once per view creation, after every view field has been bound.
     */
    public abstract void initData();

    /**
     * Callers may be on any thread, so the update is posted to the UI thread through the activity
     * captured in onCreateView.
     */
    protected void updateWirelessFlashSize(final long totalSize, final long availSize) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same formula as readSDCard: 8 GiB total with 2 GiB free gives 75. When
                // totalSize is 0 this value is ignored, and the ring and size text are cleared
                // instead.
                long per = (long) ((1 - ((float) availSize / (float) totalSize)) * 100);
                if (totalSize == 0) {
                    wirelessProgress.setProgress(0);
                    wirelessProgress.setInnerBottomText("");
                    ivWirelessSize.setText("");
                } else {
                    wirelessProgress.setProgress(per);
                    wirelessProgress.setInnerBottomText(per + "%");
                    ivWirelessSize.setText(StringUtils.formetFileSize(totalSize - availSize) + "/" + StringUtils.formetFileSize(totalSize));
                }
            }
        });
    }

    /**
     * StorageListActivity receives the category under FILE_CATEGORY and the mode under IS_SMB, so
     * these keys must match what it reads.
     */
    protected void gotoStorageListPage(FileCategoryHelper.FileCategory categoryType) {
        Intent mIntent = new Intent(mActivity, StorageListActivity.class);
        mIntent.putExtra("FILE_CATEGORY",categoryType);
        mIntent.putExtra("IS_SMB",isSmb);
        mActivity.startActivity(mIntent);
    }

    /**
     * Valid only after mRootView is inflated; it returns null for an id that is not in this
     * layout.
     */
    protected View getViewById(int id) {
        return mRootView.findViewById(id);
    }

    /**
     * Views are bound first so that subclass initData can use them.
     */
    private void init() {
        initHomeView();
        initData();
    }


}
