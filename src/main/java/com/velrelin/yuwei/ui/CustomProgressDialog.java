/*
 * A ProgressDialog whose back key always cancels it, even when set non-cancelable.
 */
package com.velrelin.yuwei.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog
{
	public CustomProgressDialog(Context context)
	{
		super(context);
	}
	
	@Override
	public void onBackPressed()
	{
		cancel();
	}
}
