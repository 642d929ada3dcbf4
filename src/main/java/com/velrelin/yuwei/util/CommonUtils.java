package com.velrelin.yuwei.util;

/**
 * Plain Java helpers.
 */
public class CommonUtils {

    /** Sleeps the calling thread; an interrupt only ends the pause early. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
