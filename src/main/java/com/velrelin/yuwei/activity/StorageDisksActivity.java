/*
 * Shows up to four USB ports and the storage each one holds, using a StorageSpaceInfo passed in
 * the intent under STORAGE_SPACE_INFO. onCreate reads that object, initViews binds four parallel
 * sets of views plus a horizontal RecyclerView per port, and initData fills each port's card in
 * one of three ways. An empty port gets placeholder text, a port with one partition gets its name,
 * sizes and a usage bar, and a port with several partitions gets a list. Tapping a
 * single-partition card, or receiving handler message 1001 carrying a SpaceInfo, opens
 * StorageCategoryActivity rooted at that partition's path.
 */
package com.velrelin.yuwei.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.ActivityOptions;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.adapter.SpaceInfoRecyclerAdapter;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.SpaceInfo;
import com.velrelin.yuwei.model.StorageSpaceInfo;
import com.velrelin.yuwei.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StorageDisksActivity extends CustomActivity {

	private static final String TAG = StorageDisksActivity.class.getSimpleName();
	
	public LinearLayoutManager mLayoutManager;
	
	public RecyclerView rvStorageSpace1;
	public RecyclerView rvStorageSpace2;
	public RecyclerView rvStorageSpace3;
	public RecyclerView rvStorageSpace4;
	
	public SpaceInfoRecyclerAdapter mSpaceInfoRecyclerAdapter1;
	public SpaceInfoRecyclerAdapter mSpaceInfoRecyclerAdapter2;
	public SpaceInfoRecyclerAdapter mSpaceInfoRecyclerAdapter3;
	public SpaceInfoRecyclerAdapter mSpaceInfoRecyclerAdapter4;
	
	private RelativeLayout rlStorage1 = null;
	private RelativeLayout rlStorage2 = null;
	private RelativeLayout rlStorage3 = null;
	private RelativeLayout rlStorage4 = null;
	
	private RelativeLayout rlStorageContent1 = null;
	private RelativeLayout rlStorageContent2 = null;
	private RelativeLayout rlStorageContent3 = null;
	private RelativeLayout rlStorageContent4 = null;
	
	private TextView tvStorageSpaceValue1 = null;
	private TextView tvStorageSpaceValue2 = null;
	private TextView tvStorageSpaceValue3 = null;
	private TextView tvStorageSpaceValue4 = null;
	
	private TextView tvStorageName1 = null;
	private TextView tvStorageName2 = null;
	private TextView tvStorageName3 = null;
	private TextView tvStorageName4 = null;
	
	private ProgressBar pbStorageSpace1 = null;
	private ProgressBar pbStorageSpace2 = null;
	private ProgressBar pbStorageSpace3 = null;
	private ProgressBar pbStorageSpace4 = null;
	
	private StorageSpaceInfo mStorageSpaceInfo = null;
	
	/**
	 * Base labels for the four ports in display order. A single partition's name is appended in
	 * parentheses, and an empty port shows the label alone.
	 */
	private String usb_defaut_1 = "UDISC_1";
	private String usb_defaut_2 = "UDISC_2";
	private String usb_defaut_3 = "UDISC_3";
	private String usb_defaut_4 = "UDISC_4";
	
	/**
	 * Backing lists for the four port RecyclerViews. Each list object is handed to its adapter's
	 * constructor in initRecyclerViews, so initData clears and refills it in place rather than
	 * assigning a new list.
	 */
	public List<SpaceInfo> mSpaceInfo1Datas = new ArrayList<SpaceInfo>();//全部
	public List<SpaceInfo> mSpaceInfo2Datas = new ArrayList<SpaceInfo>();//全部
	public List<SpaceInfo> mSpaceInfo3Datas = new ArrayList<SpaceInfo>();//全部
	public List<SpaceInfo> mSpaceInfo4Datas = new ArrayList<SpaceInfo>();//全部

	@Override
	protected void onCreate(Bundle savedInstanceState, ActivityOptions options) {
		
        // The extra may be absent, and initData dereferences mStorageSpaceInfo without a null
        // check. For that reason an empty StorageSpaceInfo is substituted below, and both steps
        // happen before control passes to the superclass.
        if(getIntent()!=null){
        	mStorageSpaceInfo = (StorageSpaceInfo) getIntent().getSerializableExtra("STORAGE_SPACE_INFO");
        }
        MyLog.d(TAG, "mStorageSpaceInfo == " + mStorageSpaceInfo);
		
		if(mStorageSpaceInfo == null){
			mStorageSpaceInfo = new StorageSpaceInfo();
		}
		
		super.onCreate(savedInstanceState, options);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_storage_disks, true);
		
		setToolbarTitle(R.string.ui_storage_disks);
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		this.rlStorage1 = (RelativeLayout) findViewById(R.id.rl_storage_1);
		this.rlStorage2 = (RelativeLayout) findViewById(R.id.rl_storage_2);
		this.rlStorage3 = (RelativeLayout) findViewById(R.id.rl_storage_3);
		this.rlStorage4 = (RelativeLayout) findViewById(R.id.rl_storage_4);
		
		this.rlStorageContent1 = (RelativeLayout) findViewById(R.id.rl_storage_connect_1);
		this.rlStorageContent2 = (RelativeLayout) findViewById(R.id.rl_storage_connect_2);
		this.rlStorageContent3 = (RelativeLayout) findViewById(R.id.rl_storage_connect_3);
		this.rlStorageContent4 = (RelativeLayout) findViewById(R.id.rl_storage_connect_4);
		
		this.tvStorageSpaceValue1 = (TextView) findViewById(R.id.tv_storage_space_value_1);
		this.tvStorageSpaceValue2 = (TextView) findViewById(R.id.tv_storage_space_value_2);
		this.tvStorageSpaceValue3 = (TextView) findViewById(R.id.tv_storage_space_value_3);
		this.tvStorageSpaceValue4 = (TextView) findViewById(R.id.tv_storage_space_value_4);
		
		this.tvStorageName1 = (TextView) findViewById(R.id.tv_storage_name_1);
		this.tvStorageName2 = (TextView) findViewById(R.id.tv_storage_name_2);
		this.tvStorageName3 = (TextView) findViewById(R.id.tv_storage_name_3);
		this.tvStorageName4 = (TextView) findViewById(R.id.tv_storage_name_4);
		
		this.pbStorageSpace1 = (ProgressBar) findViewById(R.id.pb_storage_space_1);
		this.pbStorageSpace2 = (ProgressBar) findViewById(R.id.pb_storage_space_2);
		this.pbStorageSpace3 = (ProgressBar) findViewById(R.id.pb_storage_space_3);
		this.pbStorageSpace4 = (ProgressBar) findViewById(R.id.pb_storage_space_4);
		
		// initData calls notifyDataSetChanged on the adapters created here, so they must exist by
		// then.
		initRecyclerViews();
		
		this.rlStorage1.setOnClickListener(this.onClickListener);
		this.rlStorage2.setOnClickListener(this.onClickListener);
		this.rlStorage3.setOnClickListener(this.onClickListener);
		this.rlStorage4.setOnClickListener(this.onClickListener);
		
	}
	
	/**
	 * Each port gets its own horizontal LinearLayoutManager, since a RecyclerView layout manager
	 * can be attached to only one view. Every adapter is given the same mHandler, whose message
	 * 1001 opens a partition.
	 */
	public void initRecyclerViews(){
		this.rvStorageSpace1 = (RecyclerView) findViewById(R.id.rv_storage_space_1);
		this.rvStorageSpace2 = (RecyclerView) findViewById(R.id.rv_storage_space_2);
		this.rvStorageSpace3 = (RecyclerView) findViewById(R.id.rv_storage_space_3);
		this.rvStorageSpace4 = (RecyclerView) findViewById(R.id.rv_storage_space_4);
		
		LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        this.rvStorageSpace1.setLayoutManager(mLayoutManager1);
        this.mSpaceInfoRecyclerAdapter1 = new SpaceInfoRecyclerAdapter(this, this.mSpaceInfo1Datas, this.mHandler);
        this.rvStorageSpace1.setAdapter(mSpaceInfoRecyclerAdapter1);
        
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        this.rvStorageSpace2.setLayoutManager(mLayoutManager2);
        this.mSpaceInfoRecyclerAdapter2 = new SpaceInfoRecyclerAdapter(this, this.mSpaceInfo2Datas, this.mHandler);
        this.rvStorageSpace2.setAdapter(mSpaceInfoRecyclerAdapter2);
        
        LinearLayoutManager mLayoutManager3 = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        this.rvStorageSpace3.setLayoutManager(mLayoutManager3);
        this.mSpaceInfoRecyclerAdapter3 = new SpaceInfoRecyclerAdapter(this, this.mSpaceInfo3Datas, this.mHandler);
        this.rvStorageSpace3.setAdapter(mSpaceInfoRecyclerAdapter3);
        
        LinearLayoutManager mLayoutManager4 = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        this.rvStorageSpace4.setLayoutManager(mLayoutManager4);
        this.mSpaceInfoRecyclerAdapter4 = new SpaceInfoRecyclerAdapter(this, this.mSpaceInfo4Datas, this.mHandler);
        this.rvStorageSpace4.setAdapter(mSpaceInfoRecyclerAdapter4);
	}
	
	/**
	 * Each port follows the same pattern. An empty list gives placeholders with the summary block
	 * shown. Exactly one entry fills in the summary. More than one shows the list and hides the
	 * summary. The one-entry branch does not touch list or summary visibility, so both keep
	 * whatever the layout declares.
	 */
	@Override
	protected void initData() {
		super.initData();
		
		if(!mStorageSpaceInfo.getUsbInterface0Info().isEmpty()){
			if(mStorageSpaceInfo.getUsbInterface0Info().size() == 1){
				SpaceInfo spaceInfo = (SpaceInfo) mStorageSpaceInfo.getUsbInterface0Info().get(0);
				tvStorageName1.setText(usb_defaut_1 + "(" + spaceInfo.getName() + ")");
				// The text reads total first, then free space, where free is total minus used. For
				// example, total 8 GB and used 3 GB shows the formatted sizes of 8 GB and 5 GB.
				tvStorageSpaceValue1.setText(StringUtils.formetFileSize(spaceInfo.getTotal()) + "/" + StringUtils.formetFileSize(spaceInfo.getTotal()-spaceInfo.getUsed()));
				// The usage percentage is computed in float and truncated by the int cast. Used 3
				// of total 8 gives 0.375*100 = 37.5, shown as 37. A total of 0 makes the division
				// NaN or infinite, which the cast turns into 0 or Integer.MAX_VALUE.
				int progressbar = (int) (((float)spaceInfo.getUsed()/(float)spaceInfo.getTotal())*100);
				pbStorageSpace1.setProgress(progressbar);
			}else{
				// Several partitions: the list contents are replaced in place, the adapter is
				// notified, the list is shown and the single-partition summary is hidden.
				this.mSpaceInfo1Datas.clear();
				this.mSpaceInfo1Datas.addAll(mStorageSpaceInfo.getUsbInterface0Info());
				this.mSpaceInfoRecyclerAdapter1.notifyDataSetChanged();
				rvStorageSpace1.setVisibility(RecyclerView.VISIBLE);
				rlStorageContent1.setVisibility(RelativeLayout.GONE);
			}
		}else{
			// No device: reset to the bare label, 0/0 and an empty bar, and hide the list so
			// entries from an earlier multi-partition state are not left on screen.
			tvStorageName1.setText(usb_defaut_1);
			tvStorageSpaceValue1.setText("0/0");
			pbStorageSpace1.setProgress(0);
			rvStorageSpace1.setVisibility(RecyclerView.GONE);
			rlStorageContent1.setVisibility(RelativeLayout.VISIBLE);
		}
		
		// The second card reads getUsbInterface1Info; the interface index is always one lower than
		// the view suffix.
		if(!mStorageSpaceInfo.getUsbInterface1Info().isEmpty()){
			if(mStorageSpaceInfo.getUsbInterface1Info().size() == 1){
				SpaceInfo spaceInfo = (SpaceInfo) mStorageSpaceInfo.getUsbInterface1Info().get(0);
				tvStorageName2.setText(usb_defaut_2 + "(" + spaceInfo.getName() + ")");
				tvStorageSpaceValue2.setText(StringUtils.formetFileSize(spaceInfo.getTotal()) + "/" + StringUtils.formetFileSize(spaceInfo.getTotal()-spaceInfo.getUsed()));
				int progressbar = (int) (((float)spaceInfo.getUsed()/(float)spaceInfo.getTotal())*100);
				pbStorageSpace2.setProgress(progressbar);
			}else{
				this.mSpaceInfo2Datas.clear();
				this.mSpaceInfo2Datas.addAll(mStorageSpaceInfo.getUsbInterface1Info());
				this.mSpaceInfoRecyclerAdapter2.notifyDataSetChanged();
				rvStorageSpace2.setVisibility(RecyclerView.VISIBLE);
				rlStorageContent2.setVisibility(RelativeLayout.GONE);
			}
		}else{
			tvStorageName2.setText(usb_defaut_2);
			tvStorageSpaceValue2.setText("0/0");
			pbStorageSpace2.setProgress(0);
			rvStorageSpace2.setVisibility(RecyclerView.GONE);
			rlStorageContent2.setVisibility(RelativeLayout.VISIBLE);
		}
		
		// The third card, driven by getUsbInterface2Info, follows the same three cases.
		if(!mStorageSpaceInfo.getUsbInterface2Info().isEmpty()){
			if(mStorageSpaceInfo.getUsbInterface2Info().size() == 1){
				SpaceInfo spaceInfo = (SpaceInfo) mStorageSpaceInfo.getUsbInterface2Info().get(0);
				tvStorageName3.setText(usb_defaut_3 + "(" + spaceInfo.getName() + ")");
				tvStorageSpaceValue3.setText(StringUtils.formetFileSize(spaceInfo.getTotal()) + "/" + StringUtils.formetFileSize(spaceInfo.getTotal()-spaceInfo.getUsed()));
				int progressbar = (int) (((float)spaceInfo.getUsed()/(float)spaceInfo.getTotal())*100);
				pbStorageSpace3.setProgress(progressbar);
			}else{
				this.mSpaceInfo3Datas.clear();
				this.mSpaceInfo3Datas.addAll(mStorageSpaceInfo.getUsbInterface2Info());
				this.mSpaceInfoRecyclerAdapter3.notifyDataSetChanged();
				rvStorageSpace3.setVisibility(RecyclerView.VISIBLE);
				rlStorageContent3.setVisibility(RelativeLayout.GONE);
			}
		}else{
			tvStorageName3.setText(usb_defaut_3);
			tvStorageSpaceValue3.setText("0/0");
			pbStorageSpace3.setProgress(0);
			rvStorageSpace3.setVisibility(RecyclerView.GONE);
			rlStorageContent3.setVisibility(RelativeLayout.VISIBLE);
		}
		
		// The fourth card, driven by getUsbInterface3Info, follows the same three cases.
		if(!mStorageSpaceInfo.getUsbInterface3Info().isEmpty()){
			if(mStorageSpaceInfo.getUsbInterface3Info().size() == 1){
				SpaceInfo spaceInfo = (SpaceInfo) mStorageSpaceInfo.getUsbInterface3Info().get(0);
				tvStorageName4.setText(usb_defaut_4 + "(" + spaceInfo.getName() + ")");
				tvStorageSpaceValue4.setText(StringUtils.formetFileSize(spaceInfo.getTotal()) + "/" + StringUtils.formetFileSize(spaceInfo.getTotal()-spaceInfo.getUsed()));
				int progressbar = (int) (((float)spaceInfo.getUsed()/(float)spaceInfo.getTotal())*100);
				pbStorageSpace4.setProgress(progressbar);
			}else{
				this.mSpaceInfo4Datas.clear();
				this.mSpaceInfo4Datas.addAll(mStorageSpaceInfo.getUsbInterface3Info());
				this.mSpaceInfoRecyclerAdapter4.notifyDataSetChanged();
				rvStorageSpace4.setVisibility(RecyclerView.VISIBLE);
				rlStorageContent4.setVisibility(RelativeLayout.GONE);
			}
		}else{
			tvStorageName4.setText(usb_defaut_4);
			tvStorageSpaceValue4.setText("0/0");
			pbStorageSpace4.setProgress(0);
			rvStorageSpace4.setVisibility(RecyclerView.GONE);
			rlStorageContent4.setVisibility(RelativeLayout.VISIBLE);
		}
		
	}
	
	/**
	 * Maps the four port cards to port indices 0 to 3 for goToUsb; clicks from any other id are
	 * ignored.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_storage_1:
				
				goToUsb(0);
				
				break;
			case R.id.rl_storage_2:
				
				goToUsb(1);
				
				break;
			case R.id.rl_storage_3:
				
				goToUsb(2);
				
				break;
			case R.id.rl_storage_4:
				
				goToUsb(3);
				
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Opens a port only when it holds exactly one partition. With several partitions the tap does
	 * nothing here, and those partitions are reached through the list items instead. With none, a
	 * short toast is shown. Positions outside 0 to 3 are ignored.
	 */
	private void goToUsb(int position) {
		if(position == 0){
			if(!mStorageSpaceInfo.getUsbInterface0Info().isEmpty()){
				if(mStorageSpaceInfo.getUsbInterface0Info().size() == 1){
					gotoStorageListPage(FileCategoryHelper.FileCategory.All, true, ((SpaceInfo) mStorageSpaceInfo.getUsbInterface0Info().get(0)).getPath());
				}
			}else{
				Toast.makeText(this, "此USB口未插入存储设备，请确认", Toast.LENGTH_SHORT).show();
			}
		}else if(position == 1){
			if(!mStorageSpaceInfo.getUsbInterface1Info().isEmpty()){
				if(mStorageSpaceInfo.getUsbInterface1Info().size() == 1){
					gotoStorageListPage(FileCategoryHelper.FileCategory.All, true, ((SpaceInfo) mStorageSpaceInfo.getUsbInterface1Info().get(0)).getPath());
				}
			}else{
				Toast.makeText(this, "此USB口未插入存储设备，请确认", Toast.LENGTH_SHORT).show();
			}
		}else if(position == 2){
			if(!mStorageSpaceInfo.getUsbInterface2Info().isEmpty()){
				if(mStorageSpaceInfo.getUsbInterface2Info().size() == 1){
					gotoStorageListPage(FileCategoryHelper.FileCategory.All, true, ((SpaceInfo) mStorageSpaceInfo.getUsbInterface2Info().get(0)).getPath());
				}
			}else{
				Toast.makeText(this, "此USB口未插入存储设备，请确认", Toast.LENGTH_SHORT).show();
			}
		}else if(position == 3){
			if(!mStorageSpaceInfo.getUsbInterface3Info().isEmpty()){
				if(mStorageSpaceInfo.getUsbInterface3Info().size() == 1){
					gotoStorageListPage(FileCategoryHelper.FileCategory.All, true, ((SpaceInfo) mStorageSpaceInfo.getUsbInterface3Info().get(0)).getPath());
				}
			}else{
				Toast.makeText(this, "此USB口未插入存储设备，请确认", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Handles message 1001, whose obj must be a SpaceInfo; its path becomes the root of the opened
	 * page. Any other what value is ignored.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			// an item of a multi-partition device was clicked
			case 1001:
				
				SpaceInfo mSpaceInfo = (SpaceInfo) msg.obj;
				
				gotoStorageListPage(FileCategoryHelper.FileCategory.All, true, mSpaceInfo.getPath());
				
				break;

			default:
				break;
			}
		};
	};
	

	/**
	 * Starts StorageCategoryActivity with the category, the SMB flag and the root path as extras
	 * under FILE_CATEGORY, IS_SMB and ROOT_PATH. Every caller in this class passes
	 * FileCategory.All and true.
	 */
	protected void gotoStorageListPage(FileCategoryHelper.FileCategory categoryType, boolean isSambaList,String rootPath) {
		Intent mIntent = new Intent(this, StorageCategoryActivity.class);
		mIntent.putExtra("FILE_CATEGORY",categoryType);
		mIntent.putExtra("IS_SMB",isSambaList);
		mIntent.putExtra("ROOT_PATH",rootPath);
		StorageDisksActivity.this.startActivity(mIntent);
	}

}
