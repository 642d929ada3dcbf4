/*
 * Runs a three-step add-device wizard inside one content container by switching between step
 * fragments. initViews puts step one on screen. gotoNext moves forward one step and the back
 * handler moves back one step; both look up the target step's fragment in a cache keyed by step
 * number, so each step keeps a single instance. loadFragment performs the switch and records which
 * fragment is showing, and gotoNext and the back path read that record to decide where to go.
 */
package com.velrelin.yuwei.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.fragment.DeviceAddStep1Fragment;
import com.velrelin.yuwei.fragment.DeviceAddStep2Fragment;
import com.velrelin.yuwei.fragment.DeviceAddStep3Fragment;
import com.velrelin.yuwei.log.MyLog;

import java.util.LinkedHashMap;

/**
 * 设备添加流程Activity
 *
 */
public class DeviceAddActivity extends CustomActivity {

    private static final String TAG = DeviceAddActivity.class.getSimpleName();

    private final static int DEVICE_ADD_STEP_1 = 1;
    private final static int DEVICE_ADD_STEP_2 = 2;
    private final static int DEVICE_ADD_STEP_3 = 3;

    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private Fragment mCurrentFragment;

    /**
     * Holds at most one fragment per step number, so revisiting a step shows the same instance
     * with its state instead of a fresh one.
     */
    private LinkedHashMap<Integer, Fragment> mFragmentCache = new LinkedHashMap<Integer, Fragment>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_device_add, true);
        setToolbarTitle(R.string.device_add);
        // Kept here because initViews begins the first transaction with it, so this method must
        // run before initViews.
        mFragmentManager = getFragmentManager();
    }

    @Override
    protected void initViews() {
        super.initViews();
        mFragmentTransaction = this.mFragmentManager.beginTransaction();
        DeviceAddStep1Fragment mDeviceAddStep1Fragment = new DeviceAddStep1Fragment();

        mFragmentTransaction.add(R.id.rl_device_add_content, mDeviceAddStep1Fragment);
        mFragmentTransaction.commit();

        // Must be set before any gotoNext or back call, since both branch on this fragment's type
        // and loadFragment hides it.
        mCurrentFragment = mDeviceAddStep1Fragment;
        mFragmentCache.put(DEVICE_ADD_STEP_1, mDeviceAddStep1Fragment);
    }

    /**
     * There is no branch for step three, so calling this on the last step does nothing.
     */
    public void gotoNext() {
        if (mCurrentFragment instanceof DeviceAddStep1Fragment) {
            Fragment f;
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                f = mFragmentCache.get(DEVICE_ADD_STEP_2);
            } else {
                f = new DeviceAddStep2Fragment();
            }
            // Only the first visit stores a new fragment; later visits reuse the cached one
            // fetched above.
            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                mFragmentCache.put(DEVICE_ADD_STEP_2, f);
            }
            loadFragment(f);
        } else if (mCurrentFragment instanceof DeviceAddStep2Fragment) {
            Fragment f;
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_3)) {
                f = mFragmentCache.get(DEVICE_ADD_STEP_3);
            } else {
                f = new DeviceAddStep3Fragment();
            }
            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_3)) {
                mFragmentCache.put(DEVICE_ADD_STEP_3, f);
            }
            loadFragment(f);

        }
    }

    /**
     *  处理回退的情况，第一步时交给父类处理
     */
    private void gotoForword() {
        if (mCurrentFragment instanceof DeviceAddStep3Fragment) {
            Fragment f;
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                f = mFragmentCache.get(DEVICE_ADD_STEP_2);
            } else {
                f = new DeviceAddStep2Fragment();
            }
            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_2)) {
                mFragmentCache.put(DEVICE_ADD_STEP_2, f);
            }
            loadFragment(f);
        } else if (mCurrentFragment instanceof DeviceAddStep2Fragment) {
            Fragment f;
            if (mFragmentCache.containsKey(DEVICE_ADD_STEP_1)) {
                f = mFragmentCache.get(DEVICE_ADD_STEP_1);
            } else {
                f = new DeviceAddStep1Fragment();
            }
            if (!mFragmentCache.containsKey(DEVICE_ADD_STEP_1)) {
                mFragmentCache.put(DEVICE_ADD_STEP_1, f);
            }
            loadFragment(f);

        } else if (mCurrentFragment instanceof DeviceAddStep1Fragment) {
            // Only on the first step does back leave the wizard through the parent's handling.
            super.onBack();
        }

    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onBack() {
        // Replaces the parent's back behaviour with one step backwards through the wizard.
        gotoForword();
    }

    /**
     * 加载Fragment，每次只加载一个Fragment就好，其余的fragment被保存在LinkedHashMap中
     */
    private void loadFragment(Fragment targetFragment) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        MyLog.d(TAG, "targetFragment.isAdded()--->" + !targetFragment.isAdded());
        // A fragment that is not yet attached is added on its first visit and afterwards only
        // shown, so the container holds every visited step with all but the current one hidden.
        if (!targetFragment.isAdded()) {
            // onStop and onResume are called directly because hiding and showing a fragment does
            // not run those lifecycle callbacks by itself.
            mCurrentFragment.onStop();
            transaction.hide(mCurrentFragment).add(R.id.rl_device_add_content, targetFragment).commit();

        } else {
            mCurrentFragment.onStop();
            targetFragment.onResume();
            transaction.hide(mCurrentFragment).show(targetFragment).commit();
        }
        // Updated after the commit so the next navigation call branches on the step now showing.
        mCurrentFragment = targetFragment;
    }
}
