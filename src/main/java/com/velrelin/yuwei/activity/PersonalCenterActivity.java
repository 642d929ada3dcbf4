/*
 * Shows the personal center screen: it inflates its layout under a toolbar title, finds the
 * header, nickname, phone, password and logout rows, and sends all their clicks to one shared
 * listener. Only the logout row acts on a click. It opens a confirm dialog whose positive button
 * clears the kickout flag, logs out through the login manager singleton and closes the activity.
 * The lookups in initViews only find these rows once setContentView has inflated the layout.
 */
package com.velrelin.yuwei.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;

public class PersonalCenterActivity extends CustomActivity {
	private static final String TAG = "PersonalCenterActivity";
	
	private RelativeLayout rlHead = null;
	private LinearLayout llNikeName = null;
	private LinearLayout llPersonPhone = null;
	private LinearLayout llPasswordModify = null;
	private LinearLayout llLogout = null;
	
	private ImageView ivHead = null;
	private TextView tvNickName = null;
	private TextView tvPersonPhone = null;
	
	/**
	 * All five rows share this listener, but only ll_logout is handled; clicks on the other rows
	 * go to the default case and do nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.ll_logout:
					doLogout();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_personal_center, true);
		setToolbarTitle(R.string.personal_center);
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		// A layout view whose type differs from the cast throws ClassCastException, and an id
		// missing from the layout returns null, which makes the setOnClickListener calls below
		// throw.
		rlHead = (RelativeLayout)findViewById(R.id.rl_head);
		llNikeName = (LinearLayout)findViewById(R.id.ll_nike_name);
		llPersonPhone = (LinearLayout)findViewById(R.id.ll_person_phone);
		llPasswordModify = (LinearLayout)findViewById(R.id.ll_password_modify);
		llLogout = (LinearLayout)findViewById(R.id.ll_logout);
		ivHead = (ImageView)findViewById(R.id.iv_head);
		tvNickName = (TextView)findViewById(R.id.tv_nick_name);
		tvPersonPhone = (TextView)findViewById(R.id.tv_person_phone);
		
		rlHead.setOnClickListener(onClickListener);
		llNikeName.setOnClickListener(onClickListener);
		llPersonPhone.setOnClickListener(onClickListener);
		llPasswordModify.setOnClickListener(onClickListener);
		llLogout.setOnClickListener(onClickListener);
	}

	@Override
	protected void initData() {
		super.initData();
		
		MyLog.d(TAG, "--initData-- ");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Nothing changes until the user picks a button; cancel only dismisses the dialog and leaves
	 * the session as it was.
	 */
	private void doLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.logout_confirm);
		builder.setTitle(R.string.message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The flag is cleared before logOut runs, and finish comes last, so this activity
				// is still open while the manager logs out.
				SHLoginManager.instance().setKickout(false);
				SHLoginManager.instance().logOut();
	        	PersonalCenterActivity.this.finish();
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
