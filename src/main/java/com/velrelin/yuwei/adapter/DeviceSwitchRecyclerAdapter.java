/*
 * Shows a list of DeviceEntity switches as device_switch_item rows, each with its name and an on
 * or off icon and label taken from the device's history status type. Tapping a row logs the
 * position and sends a message to the caller's Handler with what = 100 and arg1 = the position.
 * There is one view type. The caller's list is used directly, and this class has no setter to
 * replace it.
 */
package com.velrelin.yuwei.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.yuwei.DB.entity.DeviceEntity;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.log.MyLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceSwitchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "DeviceSwitchRecyclerAdapter";

	private static final int NORMAL_VIEW = 1;

	private Context mContext;


	private View mView;
	/**
	 * Holds the caller's list by reference, and the adapter reads it again on every bind and
	 * count.
	 */
	public List<DeviceEntity> mDatas = new ArrayList<DeviceEntity>();

	private Handler mHandler = null;

	public DeviceSwitchRecyclerAdapter(Context context, List<DeviceEntity> data, Handler handler) {
		this.mContext = context;
		this.mDatas = data;
		this.mHandler = handler;
	}

	@Override
	public int getItemViewType(int position) {
		return NORMAL_VIEW;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// Holders that are not LightHolder are skipped, which covers the null that
		// onCreateViewHolder returns for other view types.
		if (holder instanceof LightHolder) {
			fillLightItems(mContext, holder, mDatas.get(position), position);

		}


	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;


		switch (viewType) {

			case NORMAL_VIEW:

				// Uses the switch layout, which must contain the four ids that LightHolder looks
				// up.
				mView = LayoutInflater.from(mContext).inflate(R.layout.device_switch_item, parent, false);
				holder = new LightHolder(mView);
				break;

			default:
				break;
		}


		return holder;


	}



	@Override
	public int getItemCount() {
		return mDatas.size();
	}

	public void fillLightItems(final Context mContext, RecyclerView.ViewHolder myholder, DeviceEntity deviceInfo, final int position) {
		LightHolder holder = (LightHolder) myholder;
		holder.device_name.setText(deviceInfo.getDeviceName());
		// Only status type 1 counts as on; any other value, such as 0 or 2, gets the off icon and
		// the off label.
		if(deviceInfo.getDeviceHistoryStatusType() == 1){
			holder.iv_device.setImageResource(R.drawable.icon_plug_us_on);
			// The state label is wrapped in parentheses, so the on string appears as "(" + text +
			// ")".
			holder.device_state.setText("("+ mContext.getString(R.string.device_switch_on) +")");
		}else{
			holder.iv_device.setImageResource(R.drawable.icon_plug_us_off);
			holder.device_state.setText("("+ mContext.getString(R.string.device_switch_off) +")");
		}

		// Binding again replaces the listener, so a recycled row always reports the position of
		// the item it now shows.
		holder.rl_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyLog.d(TAG, "rl_info = " + position);
				Message msg = new Message();
				msg.what = 100;
				msg.arg1 = position;
				// The Handler passed to the constructor is called with no null check, so it needs
				// to be non-null before any row is tapped.
				mHandler.sendMessage(msg);

			}
		});





	}

	/**
	 * Caches the row's icon, name, state and clickable area, so they are found once per inflated
	 * row.
	 */
	public static class LightHolder extends RecyclerView.ViewHolder {

		public ImageView iv_device;
		public TextView device_name;
		public TextView device_state;
		public RelativeLayout rl_info;


		public LightHolder(View view) {
			super(view);


			this.iv_device = (ImageView) view.findViewById(R.id.iv_device);
			this.rl_info = (RelativeLayout) view.findViewById(R.id.rl_logo_info);
			this.device_name = (TextView) view.findViewById(R.id.tv_device_name);
			this.device_state = (TextView) view.findViewById(R.id.tv_device_state);

		}
	}

}
