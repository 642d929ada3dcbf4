package com.velrelin.yuwei.shservice.manager;

import android.content.Context;

/**
 * Base of the smart-home managers: SHService hands each one the application context when it
 * starts, and resets them all on logout.
 */
public abstract class SHManager {
    protected Context ctx;

    public void onStartIMManager(Context ctx) {
        this.ctx = ctx;
        doOnStart();
    }

    public abstract void doOnStart();

    /**
     * Clears the state that belongs to the signed-in account.
     */
    public abstract void reset();
}
