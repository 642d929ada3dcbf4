/*
 * Shows a list of SpaceInfo storage entries as space_info_item rows. Each row has a fixed icon,
 * the entry's name, its total and free sizes formatted by StringUtils, and a progress bar giving
 * the used share as a whole percent. Tapping a row sends the caller's Handler a message with what
 * = 1001 and the SpaceInfo itself as obj. The list is held by reference, and setData swaps it
 * without notifying the RecyclerView.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.model.SpaceInfo;
import com.velrelin.yuwei.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SpaceInfoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = SpaceInfoRecyclerAdapter.class.getSimpleName();

	private static final int NORMAL_VIEW = 1;

	private Context mContext;


	private View mView;
	public List<SpaceInfo> mDatas = new ArrayList<SpaceInfo>();

	private Handler mHandler = null;

	public SpaceInfoRecyclerAdapter(Context context, List<SpaceInfo> data, Handler handler) {
		this.mContext = context;
		this.mDatas = data;
		this.mHandler = handler;
	}
	
	/**
	 * Replaces only the reference; the caller still needs to notify the adapter for rows to
	 * redraw.
	 */
	public void setData(List<SpaceInfo> data){
		mDatas = data;
	}


	@Override
	public int getItemViewType(int position) {
		return NORMAL_VIEW;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// The holder is cast in fillLightItems with no type check; onCreateViewHolder only
			// builds SpaceInfoHolder rows for NORMAL_VIEW.
			fillLightItems(mContext, holder, mDatas.get(position), position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;


		switch (viewType) {

			case NORMAL_VIEW:

				mView = LayoutInflater.from(mContext).inflate(R.layout.space_info_item, parent, false);
				holder = new SpaceInfoHolder(mView);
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

	public void fillLightItems(final Context mContext, RecyclerView.ViewHolder myholder, final SpaceInfo spaceInfo, int position) {
		SpaceInfoHolder holder = (SpaceInfoHolder) myholder;
		holder.ivStorage.setImageResource(R.drawable.btn_wireless_white_land);
		holder.tv_storage_name.setText(spaceInfo.getName());
		// Shows total, then free space computed as total minus used; a total of 100 GB with 40 GB
		// used shows the formatted 100 GB, a slash, then the formatted 60 GB.
		holder.tv_storage_value.setText(StringUtils.formetFileSize(spaceInfo.getTotal())
						+"/"+StringUtils.formetFileSize((spaceInfo.getTotal() - spaceInfo.getUsed())));
		// Float division and then truncation give the used percent: 40 used of 100 gives 40, and 2
		// of 3 gives 66. A total of 0 with 0 used gives NaN, which casts to 0.
		int process = (int) (((float)spaceInfo.getUsed()/spaceInfo.getTotal())*100);
		holder.pb_storage_space.setProgress(process);
		holder.rl_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Message msg = new Message();
				msg.what = 1001;
				// The message carries the whole SpaceInfo rather than a position, so the receiver
				// does not need the list.
				msg.obj = spaceInfo;
				mHandler.sendMessage(msg);

			}
		});





	}

	/**
	 * Caches the icon, name, size text, container and progress bar views, found once per inflated
	 * row.
	 */
	public static class SpaceInfoHolder extends RecyclerView.ViewHolder {

		public ImageView ivStorage;
		public TextView tv_storage_name;
		public TextView tv_storage_value;
		public RelativeLayout rl_info;
		public ProgressBar pb_storage_space;


		public SpaceInfoHolder(View view) {
			super(view);

			this.ivStorage = (ImageView) view.findViewById(R.id.iv_storage);
			this.rl_info = (RelativeLayout) view.findViewById(R.id.rl_logo_info);
			this.tv_storage_name = (TextView) view.findViewById(R.id.tv_storage_name);
			this.tv_storage_value = (TextView) view.findViewById(R.id.tv_storage_value);
			this.pb_storage_space = (ProgressBar) view.findViewById(R.id.pb_storage_space);

		}
	}

}
