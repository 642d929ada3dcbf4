/*
 * Subclass of Reader that opens the cached file through IntentBuilder with the fixed type
 * application/pdf.
 */
package com.velrelin.yuwei.controller;

import android.content.Context;

import com.velrelin.yuwei.activity.IntentBuilder;

public class PdfReader extends Reader {
	
	public PdfReader(Context context) {
		super(context);
	}

	@Override
	protected void showIntent(String cachePath, String fileName) {
		IntentBuilder.executeIntent(context, cachePath, "application/pdf");
	}
}
