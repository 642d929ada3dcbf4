/*
 * A ViewPager adapter that also listens to its own page changes. The constructor attaches it to
 * the pager and sets the tab width to a quarter of the screen width. addTab stores each tab's
 * fragment class and arguments, and each fragment is created on first use and cached in its
 * TabInfo. instantiateItem stores whatever fragment the FragmentManager hands back. onPageSelected
 * builds a slide animation for pages 0 and 1, then calls updateTabView on the page's
 * CustomFragment unless onDefaultPageSelected caused the change, and then notifies the listener.
 */
package com.velrelin.yuwei.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.velrelin.yuwei.fragment.CustomFragment;
import com.velrelin.yuwei.log.MyLog;

import java.util.ArrayList;

public class FileTabAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private final String TAG_LOG = "TabAdapter";

	/**
	 * Holds one tab's fragment class and arguments, plus the fragment instance once it exists.
	 */
	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}

		public TabInfo getTag() {
			return null;
		}
	}


	public interface OnPageSelectedListener {
		public void onPageSelected(int pageId);
	}

	protected OnPageSelectedListener onPageSelectedListener;

	private final Context context;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private Animation animation = null;
	private int zeroOffset = 0;
	private int tabWidth;


	private boolean setDefault;		//是否是默认设置的值 否则是手动点击的

	public FileTabAdapter(FragmentManager fm, Activity activity, ViewPager viewpager) {
		super(fm);
		context = activity;
		viewPager = viewpager;
		// The adapter is attached before any tabs exist, so each addTab calls notifyDataSetChanged
		// to let the pager see the new page.
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// On a screen 1080 pixels wide this gives 270, which is the distance the slide animation
		// covers.
		this.tabWidth = dm.widthPixels / 4;
	}

	public void addTab(Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(clss, args);
		tabs.add(info);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {

		TabInfo info = tabs.get(position);
		if (info.fragment == null) {
			// The fragment is built from the class name and arguments only the first time; later
			// calls return the cached instance.
			info.fragment = Fragment.instantiate(context, info.clss.getName(), info.args);
		}

		return info.fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		// After a restore, the FragmentManager can hand back an existing fragment without calling
		// getItem, so storing it here keeps the TabInfo pointing at the fragment that is really
		// attached.
		tabs.get(position).fragment = (Fragment) item;
		return item;
	}
	
	/**
	 * 设置当前选中的Tab
	 */
	public void onDefaultPageSelected(int pageId) {
		MyLog.v(TAG_LOG, " onDefaultPageSelected >> " + pageId);
		// The flag is set only when the page will actually change: ViewPager does not fire
		// onPageSelected for the current item, and a flag left true would swallow the next user
		// selection.
		setDefault = viewPager.getCurrentItem() != pageId;
		viewPager.setCurrentItem(pageId);
	}

	@Override
	public void onPageSelected(int position) {
		MyLog.v(TAG_LOG, " onPageSelected >> " + position);

		if (position >= 0) {
			switch (position) {

				case 0:
					// Page 0 slides from tabWidth back to 0, and page 1 slides from zeroOffset (0)
					// to tabWidth; any other page keeps the previous animation.
					animation = new TranslateAnimation(tabWidth, 0, 0, 0);
					break;

				case 1:
					animation = new TranslateAnimation(zeroOffset, tabWidth, 0, 0);
					break;

			}
			if (animation != null) {
				animation.setFillAfter(true);
				animation.setDuration(200);			//动画需要200毫秒的时间
			}

			//手动点击切换 未进行滑动状态切换 则需要调用前端应用
			if(!setDefault){
				// Every tab class must extend CustomFragment, or this cast throws a
				// ClassCastException.
				CustomFragment current = (CustomFragment) getItem(position);
				current.updateTabView();

			}
			// Reset after each selection so that later swipes and taps count as user selections.
			setDefault = false;
			if(onPageSelectedListener != null){
				onPageSelectedListener.onPageSelected(position);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
	
	public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
		this.onPageSelectedListener = onPageSelectedListener;
	}

}
