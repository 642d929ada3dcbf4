/*
 * Shows a list of SceneModeEntity items as scenemode_item_simple rows, each with the scene's name
 * and an icon found by resource name. The first row gets the B6 background color, and every other
 * row has its background cleared. The icon comes from getScemeIcon, which falls back to a default
 * drawable when the name does not resolve. The caller's list is held by reference, and setData
 * swaps it without notifying the RecyclerView.
 */
package com.velrelin.yuwei.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.yuwei.DB.entity.SceneModeEntity;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class SimpleSceneRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "SimpleSceneRecyclerAdapter";

	private static final int NORMAL_VIEW = 1;

	private Context mContext;


	private View mView;
	public List<SceneModeEntity> mDatas = new ArrayList<SceneModeEntity>();

	private Handler mHandler = null;

	public SimpleSceneRecyclerAdapter(Context context, List<SceneModeEntity> data, Handler handler) {
		this.mContext = context;
		this.mDatas = data;
		this.mHandler = handler;
	}
	
	/**
	 * Replaces only the reference; the caller has to trigger a refresh itself.
	 */
	public void setData(List<SceneModeEntity> data){
		mDatas = data;
	}





	@Override
	public int getItemViewType(int position) {
		return NORMAL_VIEW;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// The cast has no type check, because onCreateViewHolder only builds SceneHolder rows for
		// NORMAL_VIEW.
		SceneHolder myHolder = (SceneHolder) holder;
		SceneModeEntity sceneModeEntity = mDatas.get(position);
		// The background is set on both branches, so a recycled row that was once first does not
		// keep its highlight.
		if(position == 0){
			myHolder.rl_info.setBackgroundColor(mContext.getResources().getColor(R.color.B6));
		}else{
			myHolder.rl_info.setBackground(null);
		}
		myHolder.tvSceneModeName.setText(sceneModeEntity.getSceneModeName());
		// The icon id comes from getScemeIcon, which always returns an id greater than 0.
		myHolder.imgSceneMode.setImageResource(getScemeIcon(sceneModeEntity));
		myHolder.rl_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});


	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;


		switch (viewType) {

			case NORMAL_VIEW:

				mView = LayoutInflater.from(mContext).inflate(R.layout.scenemode_item_simple, parent, false);
				holder = new SceneHolder(mView);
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
	
	/**
	 * A scene with status 1 uses its hit icon name, and any other status uses its normal icon
	 * name. An id of 0 or below, meaning the name did not resolve, becomes icon_scene_home; for
	 * example, a status-1 scene whose hit icon name matches no drawable shows the home icon.
	 */
	private int getScemeIcon(SceneModeEntity sceneModeEntity){
		int scemeIconId = 0;
		if(sceneModeEntity.getStatus() == 1){
			scemeIconId = ResourceUtil.getInstance(mContext).getDrawableByName(sceneModeEntity.getHitIconName());
		}else {
			scemeIconId = ResourceUtil.getInstance(mContext).getDrawableByName(sceneModeEntity.getIconName());
		}
		if(scemeIconId <= 0){
			scemeIconId = R.drawable.icon_scene_home;
		}
		return scemeIconId;
		
	}

		/**
		 * Caches the row's container, icon and name views, found once when the row is inflated.
		 */
		public static class SceneHolder extends RecyclerView.ViewHolder {

			public ImageView imgSceneMode;
			public TextView tvSceneModeName;
			public RelativeLayout rl_info;


			public SceneHolder(View view) {
				super(view);


				this.rl_info = (RelativeLayout) view.findViewById(R.id.rl_logo_info);
				this.imgSceneMode = (ImageView) view.findViewById(R.id.img_scene_mode);
				this.tvSceneModeName = (TextView) view.findViewById(R.id.tv_scene_mode_name);


			}
		}

}
