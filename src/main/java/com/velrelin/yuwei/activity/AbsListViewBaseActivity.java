package com.velrelin.yuwei.activity;

import android.widget.AbsListView;

/**
 * Base of screens that show images in a list or grid (listView) and open one of them in the
 * pager.
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

    protected AbsListView listView;

    /**
     * Opens the pager at the image in the given position of listView.
     */
    public abstract void startImagePagerActivity(int position);

}
