/*
 * Declares six callbacks through which file operations report results: cache cleared, cache size
 * read, file text or image read, and data or text written, where the data write carries a
 * FileTools.State.
 */
package com.velrelin.yuwei.util;

import android.graphics.Bitmap;

public abstract interface IFileListener
{
  public abstract void onClearCache();
  
  public abstract void onReadCacheSize(int paramInt);
  
  public abstract void onReadFileStrFinish(String paramString1, String paramString2, boolean paramBoolean, long paramLong);
  
  public abstract void onReadImageFinish(Bitmap paramBitmap, long paramLong);
  
  public abstract void onWriteDataFinish(long paramLong, FileTools.State paramState);
  
  public abstract void onWriteFileStrFinish(String paramString, boolean paramBoolean, long paramLong);
}
