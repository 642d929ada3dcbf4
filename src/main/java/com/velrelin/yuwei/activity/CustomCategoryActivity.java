/*
 * Edits one user-defined category: a name plus up to five file extensions, stored through
 * SharedPreferencesHelper. initData fills the fields from the stored CustomizeInfo and hides any
 * of extension rows 2 to 5 that are empty; addExt reveals hidden rows one at a time. Each onPause
 * reads all six fields back, trimmed, stores them, and posts a CustomizeEvent carrying the name.
 */
package com.velrelin.yuwei.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.event.CustomizeEvent;
import com.velrelin.yuwei.value.CustomizeInfo;

public class CustomCategoryActivity extends CustomActivity {

	private static final String TAG = CustomCategoryActivity.class.getSimpleName();

	private EditText edtFileName,edtExt1,edtExt2,edtExt3,edtExt4,edtExt5;
	private RelativeLayout rlExt2,rlExt3,rlExt4,rlExt5,rlExtAdd;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_custom_category,true);
		setToolbarTitle(R.string.my_custom);
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		edtFileName = (EditText)findViewById(R.id.edt_file_name);
		edtExt1 = (EditText)findViewById(R.id.edt_ext1);
		edtExt2 = (EditText)findViewById(R.id.edt_ext2);
		edtExt3 = (EditText)findViewById(R.id.edt_ext3);
		edtExt4 = (EditText)findViewById(R.id.edt_ext4);
		edtExt5 = (EditText)findViewById(R.id.edt_ext5);
		
		rlExt2 = (RelativeLayout)findViewById(R.id.rl_ext2);
		rlExt3 = (RelativeLayout)findViewById(R.id.rl_ext3);
		rlExt4 = (RelativeLayout)findViewById(R.id.rl_ext4);
		rlExt5 = (RelativeLayout)findViewById(R.id.rl_ext5);
		rlExtAdd = (RelativeLayout)findViewById(R.id.rl_ext_add);
		
		rlExtAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addExt();
			}
		});
	}

	@Override
	protected void initData() {
		super.initData();
		
		CustomizeInfo info = SharedPreferencesHelper.getCustomizeInfo(mContext);
		if(info != null){
			// Empty or null stored values become an empty field.
			edtFileName.setText(TextUtils.isEmpty(info.name)?"":info.name);
			edtExt1.setText(TextUtils.isEmpty(info.ext1)?"":info.ext1);
			if(TextUtils.isEmpty(info.ext2)){
				rlExt2.setVisibility(View.GONE);
			}else{
				edtExt2.setText(info.ext2);
				rlExt2.setVisibility(View.VISIBLE);
			}
			if(TextUtils.isEmpty(info.ext3)){
				rlExt3.setVisibility(View.GONE);
			}else{
				edtExt3.setText(info.ext3);
				rlExt3.setVisibility(View.VISIBLE);
			}
			if(TextUtils.isEmpty(info.ext4)){
				rlExt4.setVisibility(View.GONE);
			}else{
				edtExt4.setText(info.ext4);
				rlExt4.setVisibility(View.VISIBLE);
			}
			// Once row 5 shows there is no further row to add, so the add button is hidden.
			if(TextUtils.isEmpty(info.ext5)){
				rlExt5.setVisibility(View.GONE);
			}else{
				edtExt5.setText(info.ext5);
				rlExt5.setVisibility(View.VISIBLE);
				rlExtAdd.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Hidden rows are saved too, so a row that was hidden because it was empty stores an empty
		// string.
		CustomizeInfo info = new CustomizeInfo();
		info.name = edtFileName.getText().toString().trim();
		info.ext1 = edtExt1.getText().toString().trim();
		info.ext2 = edtExt2.getText().toString().trim();
		info.ext3 = edtExt3.getText().toString().trim();
		info.ext4 = edtExt4.getText().toString().trim();
		info.ext5 = edtExt5.getText().toString().trim();
		SharedPreferencesHelper.storeCustomizeInfo(mContext,info);
		// Posted on every pause, even if nothing changed, so listeners always receive the current
		// name.
		postEvent(new CustomizeEvent(info.name));
	}

	/**
	 * Shows the first hidden row in the order 2, 3, 4, 5. Revealing row 5 also hides the add
	 * button, and once every row is visible a call changes nothing.
	 */
	public void addExt(){
		if(rlExt2.getVisibility() == View.GONE){
			rlExt2.setVisibility(View.VISIBLE);
		}else if(rlExt3.getVisibility() == View.GONE){
			rlExt3.setVisibility(View.VISIBLE);
		}else if(rlExt4.getVisibility() == View.GONE){
			rlExt4.setVisibility(View.VISIBLE);
		}else if(rlExt5.getVisibility() == View.GONE){
			rlExt5.setVisibility(View.VISIBLE);
			rlExtAdd.setVisibility(View.GONE);
		}
	}
}
