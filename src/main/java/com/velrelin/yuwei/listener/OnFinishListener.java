/*
 * Single callback that receives the new file paths and returns a boolean.
 */
package com.velrelin.yuwei.listener;

public interface OnFinishListener {
    public boolean onFinish(String...newFiles);
}
