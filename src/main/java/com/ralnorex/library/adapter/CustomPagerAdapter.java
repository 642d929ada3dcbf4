package com.ralnorex.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ViewPager的一个适配器，该适配器封装了大部分细节的处理
 * 
 * 使用的时候只需要调用 addTab() 即可
 * 
 * 支持本类会自动调用 onPageSelected()，如果要监听子页面的选中情况，可以调用 setOnPageSelectedListener()
 * 
 */
public class CustomPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    
    /**
     * Holds the Activity given to the constructor. It is used only as the context for creating tab
     * fragments by class name.
     */
    protected final Context context;
    protected final ViewPager viewPager;
    /**
     * The list order is the page order. Each pager position is used directly as an index into this
     * list.
     */
    protected final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    
    protected OnPageSelectedListener onPageSelectedListener;
    /** The id the next added tab gets; ids are never reused, see getItemId. */
    private long nextTabId;
    
    /**
     * Each tab stores a fragment class and its arguments. The fragment is created on the first
     * getItem call and then reused, so later calls for the same position return the same instance.
     */
    static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private Fragment fragment;
        private long id;

        TabInfo(Class<?> tabClass, Bundle tabArgs) {
            clss = tabClass;
            args = tabArgs;
        }
        
        public TabInfo getTag() {
            return null; 
        }
    }
    
    
    /**
     * The adapter registers itself as both the adapter and the page change listener of the pager.
     * If another listener is set on the pager later, this class stops receiving page selections.
     */
    public CustomPagerAdapter(FragmentManager fm, Activity activity, ViewPager pager) {
        super(fm);
        this.context = activity;
        this.viewPager = pager;
        
        pager.setAdapter(this);
        pager.setOnPageChangeListener(this);
    }
    
    public void addTab(Class<?> clss, Bundle args) {
        TabInfo tab = new TabInfo(clss, args);        
        tab.id = nextTabId++;
        tabs.add(tab);
        
        // Notifying here lets the pager see the new page count right away.
        notifyDataSetChanged();
    }
    
    /**
     * 清空所有的Tab，用于重建Tabs的场合
     */
    public void clearAllTabs() {
        // This only empties the list. The pager learns the new count the next time
        // notifyDataSetChanged runs, for example from the next addTab.
        tabs.clear();
    }
    
    /*======== implements FragmentPagerAdapter========*/
    @Override
    public int getCount() {        
        return tabs.size();
    }
    
    /**
     * 获取当前显示的Fragment
     * @return 当前显示的Fragment
     */
    public Fragment getCurrentItem() {
        // The pager reports 0 when it has no pages. With no tabs, getItem(0) therefore throws
        // IndexOutOfBoundsException.
        int pos = viewPager.getCurrentItem();
        return getItem(pos);
    }

    
    @Override
    public Fragment getItem(int position) {
        // The position must be between 0 and getCount() - 1, or ArrayList throws.
        TabInfo tab = tabs.get(position);
        // The fragment is cached on the tab, so getCurrentItem returns the same instance that the
        // pager shows.
        if (tab.fragment == null) {
            tab.fragment = Fragment.instantiate(context, tab.clss.getName(), tab.args);
        }
        return tab.fragment;
    }

    /**
     * The base adapter tags each page's fragment with this id and reuses a fragment it finds by it.
     * Tabs added after clearAllTabs get new ids, so the old tabs' fragments are not shown for them.
     */
    @Override
    public long getItemId(int position) {
        return tabs.get(position).id;
    }

    /**
     * A page whose fragment belongs to no current tab is dropped by the pager, as after
     * clearAllTabs.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).fragment == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    /**
     * The pager may be given a fragment that its FragmentManager restored without calling getItem,
     * so the tab keeps the one the pager shows.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        tabs.get(position).fragment = fragment;
        return fragment;
    }
    
    /**
     * 切换到默认页面（如果存在），并通知选中监听器
     */
    public void onDefaultPageSelected(int position) {
        // The page only changes when position < getCount(). The listener is notified in both
        // cases, with the requested position.
        if (getCount() > position) {   
            viewPager.setCurrentItem(position);
        }
        
        if (onPageSelectedListener != null) {
            onPageSelectedListener.onPageSelected(position);
        }
    }

    
    /*======== implements OnPageChangeListener start========*/
    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The listener is optional. When it is null, selections are ignored.
        if (onPageSelectedListener != null) {
            onPageSelectedListener.onPageSelected(position);
        }
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the
     * user begins dragging, when the pager is automatically settling to the
     * current page, or when it is fully stopped/idle.
     * 
     * @param state The new scroll state.
     * @see ViewPager#SCROLL_STATE_IDLE
     * @see ViewPager#SCROLL_STATE_DRAGGING
     * @see ViewPager#SCROLL_STATE_SETTLING
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    /*======== implements OnPageChangeListener end========*/
    
    
    /**
     * 页面选中时的回调接口
     */
    public static interface OnPageSelectedListener {
        /**
         * Called when page has been selected.
         * @param position
         */
        public void onPageSelected(int position);
    }
    
    /**
     * @param onPageSelectedListener the onPageSelectedListener to set
     */
    public void setOnPageSelectedListener(
            OnPageSelectedListener onPageSelectedListener) {
        // Passing null stops notifications.
        this.onPageSelectedListener = onPageSelectedListener;
    }
}
