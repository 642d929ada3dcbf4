/*
 * Subclass of Reader that opens the cached file through IntentBuilder with the fixed type
 * text/x-vcard.
 */
package com.velrelin.yuwei.controller;

import android.content.Context;

import com.velrelin.yuwei.activity.IntentBuilder;

public class VcfReader extends Reader {
	
	public VcfReader(Context context) {
		super(context);
	}
	
	@Override
	protected void showIntent(String cachePath, String fileName) {
		IntentBuilder.executeIntent(context, cachePath, "text/x-vcard");
	}
}
