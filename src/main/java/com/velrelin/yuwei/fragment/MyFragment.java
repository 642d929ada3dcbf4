/*
 * Profile page that inflates fragment_my and binds three rows: common device, personal message and
 * operation history. All three share one listener that only shows the ui_wait_late_please toast.
 * initData is an empty hook called at the end of init.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.log.MyLog;

import me.yokeyword.fragmentation.SupportFragment;

public class MyFragment extends SupportFragment {

    private static final String TAG = MyFragment.class.getSimpleName();
    private View mRootView;
    protected Activity mActivity;
    public MyFragment() {
    }

    /**
     * The framework recreates fragments through the no-argument constructor, so this one ignores
     * its Context and adds nothing; the annotation only silences lint.
     */
    @SuppressLint("ValidFragment")
    public MyFragment(Context appContext) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(TAG, "-onCreateView-");
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_my, container, false);
        init();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private RelativeLayout rlCommonDevice = null;
    private RelativeLayout rlPersonMessage = null;
    private RelativeLayout rlOperateHistory = null;
    /**
     * 完成各个控件的初始化
     */
    private void init() {
        // The casts are unchecked, so each id must exist in fragment_my as a RelativeLayout.
        rlCommonDevice = (RelativeLayout) mRootView.findViewById(R.id.rl_common_device);
        rlPersonMessage = (RelativeLayout) mRootView.findViewById(R.id.rl_person_message);
        rlOperateHistory = (RelativeLayout) mRootView.findViewById(R.id.rl_operate_history);
        rlCommonDevice.setOnClickListener(onClickListener);
        rlPersonMessage.setOnClickListener(onClickListener);
        rlOperateHistory.setOnClickListener(onClickListener);
        initData();
    }

    /**
     * All three ids fall into one case, and clicks from any other view do nothing.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.rl_common_device:
                case R.id.rl_person_message:
                case R.id.rl_operate_history:
                    Toast.makeText(getActivity(),getString(R.string.ui_wait_late_please),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * 初始化数据集
     */
    private void initData() {

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
