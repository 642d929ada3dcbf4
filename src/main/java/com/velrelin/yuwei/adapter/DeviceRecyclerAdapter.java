/*
 * Shows a list of DeviceEntity items as device_item rows, each with a fixed plug icon and a label
 * built from the device MAC. Tapping a row sends a message to the Handler given by the caller,
 * with what = 100 and arg1 = the row position. There is one view type. The list is held by
 * reference, and setData swaps it without calling notifyDataSetChanged, so the caller decides when
 * the view refreshes.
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

import java.util.ArrayList;
import java.util.List;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "DeviceRecyclerAdapter";

	private static final int NORMAL_VIEW = 1;

	private Context mContext;


	private View mView;
	/**
	 * The caller's list is stored as is, not copied, so changes the caller makes show up at the
	 * next bind.
	 */
	public List<DeviceEntity> mDatas = new ArrayList<DeviceEntity>();

	private Handler mHandler = null;

	public DeviceRecyclerAdapter(Context context, List<DeviceEntity> data, Handler handler) {
		this.mContext = context;
		this.mDatas = data;
		this.mHandler = handler;
	}
	
	/**
	 * Replaces only the reference; the RecyclerView is not told about the change here.
	 */
	public void setData(List<DeviceEntity> data){
		mDatas = data;
	}





	@Override
	public int getItemViewType(int position) {
		return NORMAL_VIEW;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// onCreateViewHolder returns null for any view type other than NORMAL_VIEW, and this check
		// skips such holders.
		if (holder instanceof LightHolder) {
			fillLightItems(mContext, holder, mDatas.get(position), position);

		}


	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;


		switch (viewType) {

			case NORMAL_VIEW:

				// mView only keeps the row inflated most recently.
				mView = LayoutInflater.from(mContext).inflate(R.layout.device_item, parent, false);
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

		// A fixed prefix is followed by the MAC in parentheses, so a MAC of "AA:BB" shows as the
		// prefix plus "(AA:BB)".
		holder.device_name.setText("排插("+deviceInfo.getMac()+")");
		holder.iv_device.setImageResource(R.drawable.icon_power_plug);
		// Cleared on every bind so a recycled row does not keep state text from an earlier item.
		holder.device_state.setText("");
		holder.rl_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position captured at bind time goes out as arg1, so the receiver can look up
				// the item in mDatas.
				Message msg = new Message();
				msg.what = 100;
				msg.arg1 = position;
				mHandler.sendMessage(msg);

			}
		});





	}

	/**
	 * Finds the row's child views once, when the row is inflated, so binding does not search the
	 * layout again.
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
