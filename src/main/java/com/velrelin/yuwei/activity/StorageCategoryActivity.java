/*
 * Shows a screen of file-category tiles for a storage root and opens the file list filtered by the
 * tapped category. The root path arrives in the launching intent's "ROOT_PATH" extra and is kept
 * in rootPath. It is passed unchanged, with the category and an SMB flag, to StorageListActivity.
 * Taps on the tiles go through one shared listener that switches on the view id.
 */
package com.velrelin.yuwei.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.ActivityOptions;
import com.velrelin.yuwei.activity.lib.CustomActivity;

public class StorageCategoryActivity extends CustomActivity {
    private final static String TAG = StorageCategoryActivity.class.getSimpleName();

    private RelativeLayout rlCategoryPicture = null;

    private RelativeLayout rlCategoryVideo = null;

    private RelativeLayout rlCategoryAudio = null;

    private RelativeLayout rlCategoryDoc = null;

    private RelativeLayout rlCategoryAll = null;

    private RelativeLayout rlCategoryAdd = null;

    /**
     * Stays "" only when there is no intent; getStringExtra returns null when the extra is
     * missing, which replaces this default.
     */
    private String rootPath = "";

    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                default:
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState, ActivityOptions mActivityOptions) {
        // Read before super.onCreate so rootPath is already set when the base class runs its
        // setup.
        if (getIntent() != null) {
            rootPath = getIntent().getStringExtra("ROOT_PATH");
        }
        super.onCreate(savedInstanceState, mActivityOptions);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_storage_category, true);
        setToolbarTitle(R.string.ui_storage_category);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Each id must exist in activity_storage_category; a missing one gives null and the
        // setOnClickListener calls below would throw.
        rlCategoryPicture = (RelativeLayout) findViewById(R.id.rl_category_picture);
        rlCategoryVideo = (RelativeLayout) findViewById(R.id.rl_category_video);
        rlCategoryAudio = (RelativeLayout) findViewById(R.id.rl_category_audio);
        rlCategoryDoc = (RelativeLayout) findViewById(R.id.rl_category_doc);
        rlCategoryAll = (RelativeLayout) findViewById(R.id.rl_category_all);
        rlCategoryAdd = (RelativeLayout) findViewById(R.id.rl_category_add);

        // A tile registered here also needs a case in onClickListener, otherwise tapping it does
        // nothing.
        rlCategoryPicture.setOnClickListener(onClickListener);
        rlCategoryVideo.setOnClickListener(onClickListener);
        rlCategoryAudio.setOnClickListener(onClickListener);
        rlCategoryDoc.setOnClickListener(onClickListener);
        rlCategoryAll.setOnClickListener(onClickListener);
    }

    @Override
    protected void initData() {
        super.initData();
    }



    /**
     * Declared after initViews but initialized with the instance, so it already exists when
     * initViews registers it.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tiles map to categories one to one, with the audio tile opening FileCategory.Music;
            // ids without a case do nothing.
            switch (view.getId()) {
                case R.id.rl_category_picture:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Picture, true, rootPath);
                    return;
                case R.id.rl_category_video:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Video, true, rootPath);
                    return;
                case R.id.rl_category_audio:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Music, true, rootPath);
                    return;
                case R.id.rl_category_doc:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.Doc, true, rootPath);
                    return;
                case R.id.rl_category_all:
                    gotoStorageListPage(FileCategoryHelper.FileCategory.All, true, rootPath);
                    return;
            }


        }
    };



    /**
     * StorageListActivity receives the values under the keys "FILE_CATEGORY", "IS_SMB" and
     * "ROOT_PATH"; every tile here passes smb as true.
     */
    protected void gotoStorageListPage(FileCategoryHelper.FileCategory fileCategory, boolean smb, String rootPath) {
        Intent mIntent = new Intent(StorageCategoryActivity.this, StorageListActivity.class);
        mIntent.putExtra("FILE_CATEGORY", fileCategory);
        mIntent.putExtra("IS_SMB", smb);
        mIntent.putExtra("ROOT_PATH", rootPath);

        startActivity(mIntent);
    }
}
