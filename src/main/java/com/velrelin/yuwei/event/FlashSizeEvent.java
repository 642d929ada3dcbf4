/*
 * Event object carrying two longs: a total size and an available size.
 */
package com.velrelin.yuwei.event;

public class FlashSizeEvent {
    public long totalSize;
    public long availSize;

    public FlashSizeEvent(long total,long avail){
        totalSize = total;
        availSize = avail;
    }
}
