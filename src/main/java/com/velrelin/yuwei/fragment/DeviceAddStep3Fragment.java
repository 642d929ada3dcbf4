/*
 * Third step of adding a device: a ring counts from 0 to 100 percent over connect_time minutes
 * while the status reads "connecting", then switches to the success text. onResume starts a
 * Handler loop; each message draws the current percentage, then increments it and reschedules
 * until it reaches 100. onStop resets the count and cancels the loop, so coming back starts again
 * from 0.
 */
package com.velrelin.yuwei.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.DeviceAddActivity;
import com.velrelin.yuwei.log.MyLog;

public class DeviceAddStep3Fragment extends Fragment {
	private final static String TAG = DeviceAddStep3Fragment.class.getSimpleName();
	private final static int UPDATE_COUNT_TIME = 0x0;
	protected DonutProgress donutProgress;
	protected DeviceAddActivity mActivity;
	private View mRootView;
	private TextView tvDeviceConnectStatus = null;
	/**
	 * Length of the whole countdown in minutes.
	 */
	private int connect_time = 1; //min
	private int progress = 0;
	/**
	 * Milliseconds per percent: 1*60*1000/100 = 600. The value is fixed at construction, so
	 * changing connect_time later has no effect.
	 */
	private int different_time = connect_time*60*1000/100;

	public DeviceAddStep3Fragment() {
	}

	@SuppressLint("ValidFragment")
	public DeviceAddStep3Fragment(Context context) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "-onCreateView-");
		mActivity = (DeviceAddActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_device_add_step_3, container,false);
		init();
		return mRootView;
	}

	private void init(){
		donutProgress = (DonutProgress) mRootView.findViewById(R.id.dp_device_connect_progress);
		tvDeviceConnectStatus = (TextView) mRootView.findViewById(R.id.tv_device_connect_status);
	
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing first ensures a resume never leaves two loops running at once.
		mHandler.removeMessages(UPDATE_COUNT_TIME);
		mHandler.sendEmptyMessage(UPDATE_COUNT_TIME);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		MyLog.d(TAG, "-onStop-");
		// Reset so the next onResume counts from 0 again.
		progress = 0;
		
		if (mHandler.hasMessages(UPDATE_COUNT_TIME)) {
			mHandler.removeMessages(UPDATE_COUNT_TIME);
		}
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		MyLog.i(TAG, "=======onDestroyView=======");
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case UPDATE_COUNT_TIME:
				// The current value is drawn before the increment, so 0% shows first, and 100% is
				// drawn after 100 delays of different_time.
				donutProgress.setProgress(progress);
				donutProgress.setInnerBottomText(progress + "%");
				if (progress < 100) {
					progress++;
					tvDeviceConnectStatus.setText(R.string.device_connecting);
					mHandler.sendEmptyMessageDelayed(UPDATE_COUNT_TIME, different_time);
				}else{
					tvDeviceConnectStatus.setText(R.string.device_connect_success);
				}
				break;

			default:
				break;
			}
		};
	};

}
