/*
 * Hosts one storage-browsing fragment in rl_storage_content and swaps it for a search fragment on
 * request. The IS_SMB and ROOT_PATH intent extras choose the first fragment: an
 * SmbStorageFileFragment built with the root path, or an SDStorageFileFragment.
 * mStorageBaseFragment tracks the fragment on screen; loadFragment moves it, and back presses go
 * to it first. Progress dialog calls are posted to a handler created with the activity, so callers
 * need not be on that thread.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.fragment.SDStorageFileFragment;
import com.velrelin.yuwei.fragment.SDStorageFileSearchFragment;
import com.velrelin.yuwei.fragment.SmbStorageFileFragment;
import com.velrelin.yuwei.fragment.StorageBaseFragment;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.ui.CustomProgressDialog;
import com.velrelin.yuwei.util.StatusBarUtils;

public class StorageListActivity extends FragmentActivity {

	private static final String TAG = StorageListActivity.class.getSimpleName();
	
	public StorageListActivity mStorageListActivity;
	
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	
	/**
	 * The fragment currently on screen. It is cast to StorageBaseFragment in onBackPressed, so any
	 * fragment placed here needs to extend it.
	 */
	private Fragment mStorageBaseFragment = null;

	private SDStorageFileSearchFragment mSDStorageFileSearchFragment = null;
	private SDStorageFileFragment mSDStorageFileFragment = null;
	
	private CustomProgressDialog progressDialog;
	
	private boolean isSmb = false;
	/**
	 * Overwritten in onCreate by the ROOT_PATH extra, which is null if that extra is missing. Only
	 * the SMB fragment receives it.
	 */
	private String rootPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		StatusBarUtils.setWindowStatusBarColor(this, getResources().getColor(R.color.title_bg), true);
		
		setContentView(R.layout.activity_storage_list);
		
		mStorageListActivity = this;
		
		isSmb = getIntent().getBooleanExtra("IS_SMB", false);
    	rootPath = getIntent().getStringExtra("ROOT_PATH");
		
		this.initFragment();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initFragment() {
		
		this.mFragmentManager = this.getSupportFragmentManager();
		this.mFragmentTransaction = mFragmentManager.beginTransaction();
		
		if(this.isSmb){
			mStorageBaseFragment = (Fragment)(new SmbStorageFileFragment(this.rootPath));
		}else{
			mSDStorageFileFragment = (SDStorageFileFragment)new SDStorageFileFragment();
			mStorageBaseFragment = (Fragment)mSDStorageFileFragment;
		}
		
		this.mFragmentTransaction.add(R.id.rl_storage_content, mStorageBaseFragment);
		this.mFragmentTransaction.commit();
		
	}
	
	/**
	 * Type 1 shows the search fragment and type 0 the file list, each created on first use; other
	 * values do nothing. In SMB mode the file list fragment was never created, so switching to 0
	 * creates a new one.
	 */
	public void switchFragment(int type) {
		if(type == 1){
			if(mSDStorageFileSearchFragment == null){
				mSDStorageFileSearchFragment = new SDStorageFileSearchFragment();
			}
			this.loadFragment(mSDStorageFileSearchFragment);
		}else if(type == 0){
			if(mSDStorageFileFragment == null){
				mSDStorageFileFragment = new SDStorageFileFragment();
			}
			this.loadFragment(mSDStorageFileFragment);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The current fragment sees the back press first. A true return consumes it, and false
		// falls through to the default handling.
		if (!((StorageBaseFragment) mStorageBaseFragment).onBackPressed())
			super.onBackPressed();
	}
	
	public void showProgressDialog(int messageId, boolean cancleable) {
		showProgressDialog(getString(messageId), cancleable);
	}

	public void showProgressDialog(String msg) {
		showProgressDialog(msg, false);
	}

	public void showProgressDialog(int messageId) {
		showProgressDialog(getString(messageId), false);
	}

	/**
	 * Posted to the handler so it can be called from any thread. The dialog object is reused while
	 * it exists and rebuilt after hideProgressDialog sets it to null. Exceptions are printed, not
	 * rethrown.
	 */
	public void showProgressDialog(final String message, final boolean cancelable) {
		
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if(progressDialog == null){
						progressDialog = new CustomProgressDialog(StorageListActivity.this);
					}
					
					progressDialog.setMessage(message);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(cancelable);
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	public void hideProgressDialog() {
		
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// Cleared even when the dialog was not showing, so the next show always builds
					// a fresh dialog.
					progressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	/**
	 * Fragments are hidden rather than replaced, so their state is kept. onStop and onResume are
	 * called directly because hide and show do not trigger those callbacks. A target not yet added
	 * is added on top of the hidden one. An added target is shown, and when leaving the search
	 * fragment that fragment is removed and its field nulled, so the next search starts from a new
	 * instance.
	 */
	private void loadFragment(Fragment targetFragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		MyLog.d(TAG, "targetFragment.isAdded()--->"+!targetFragment.isAdded());
		if (!targetFragment.isAdded()) {
			mStorageBaseFragment.onStop();
			transaction.hide(mStorageBaseFragment).add(R.id.rl_storage_content, targetFragment).commit();
		} else {
			mStorageBaseFragment.onStop();
			targetFragment.onResume();
			// the search fragment is discarded when leaving it
			if(mStorageBaseFragment instanceof SDStorageFileSearchFragment){
				transaction.remove(mStorageBaseFragment).show(targetFragment).commit();
				((StorageBaseFragment)targetFragment).updateOperationPanel();
				
				mSDStorageFileSearchFragment = null;
			}else{
				transaction.hide(mStorageBaseFragment).show(targetFragment).commit();
			}
			
		}
		mStorageBaseFragment = targetFragment;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

}
