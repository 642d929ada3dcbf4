/*
 * Subclass of Reader that, once the file is cached locally, passes the cached path to
 * AndroidUtils.installApk.
 */
package com.velrelin.yuwei.controller;

import android.content.Context;

import com.velrelin.yuwei.util.AndroidUtils;

public class ApkReader extends Reader {
	
	public ApkReader(Context context) {
		super(context);
	}

	@Override
	protected void showIntent(String cachePath, String fileName) {
		AndroidUtils.installApk(context, cachePath);
	}
}
