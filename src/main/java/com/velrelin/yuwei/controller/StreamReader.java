/*
 * Subclass of Reader that opens the cached file through IntentBuilder, using the MIME type that
 * MimeUtils derives from the cached path.
 */
package com.velrelin.yuwei.controller;

import android.content.Context;

import com.velrelin.yuwei.activity.IntentBuilder;
import com.velrelin.yuwei.util.MimeUtils;

public class StreamReader extends Reader {
	
	public StreamReader(Context context) {
		super(context);
	}
	
	@Override
	protected void showIntent(String cachePath, String fileName) {
		String type = MimeUtils.getMimeType(cachePath);
		IntentBuilder.executeIntent(context, cachePath, type);
	}
}
