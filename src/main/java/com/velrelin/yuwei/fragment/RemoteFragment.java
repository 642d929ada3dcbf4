/*
 * Remote page that inflates fragment_remote and binds a local row and a cloud row to one listener,
 * which only shows the ui_wait_late_please toast. It is built the same way as MyFragment, with an
 * empty initData called after binding.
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

public class RemoteFragment extends SupportFragment {

    private static final String TAG = RemoteFragment.class.getSimpleName();
    private View mRootView;
    protected Activity mActivity;
    public RemoteFragment() {
    }

    /**
     * The Context argument is ignored; restoring goes through the no-argument constructor, and the
     * annotation only silences lint.
     */
    @SuppressLint("ValidFragment")
    public RemoteFragment(Context appContext) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLog.d(TAG, "-onCreateView-");
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_remote, container, false);
        init();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private RelativeLayout rlLocalRemote = null;
    private RelativeLayout rlCloudRemote = null;
    /**
     * 完成各个控件的初始化
     */
    private void init() {
        // Each id must exist in fragment_remote as a RelativeLayout, because the casts and
        // listener calls are unchecked.
        rlLocalRemote = (RelativeLayout) mRootView.findViewById(R.id.rl_local_remote);
        rlCloudRemote = (RelativeLayout) mRootView.findViewById(R.id.rl_cloud_remote);
        rlLocalRemote.setOnClickListener(onClickListener);
        rlCloudRemote.setOnClickListener(onClickListener);
        initData();
    }

    /**
     * Both rows share one case, and other ids do nothing.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.rl_local_remote:
                case R.id.rl_cloud_remote:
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
