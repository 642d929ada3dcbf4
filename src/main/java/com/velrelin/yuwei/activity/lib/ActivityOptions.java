/*
 * Fluent options that BaseActivity reads in onCreate and onDestroy. build() is the only way to get
 * one, and it starts with EventBus off and ButterKnife on.
 */
package com.velrelin.yuwei.activity.lib;

public final class ActivityOptions {
    public boolean isSupportEventBus;
    public boolean isSupportButterKnife = true;

    private ActivityOptions() {
    }

    public ActivityOptions supportEventBus(boolean status) {
        this.isSupportEventBus = status;
        return this;
    }

    public ActivityOptions supportButterKnife(boolean status) {
        this.isSupportButterKnife = status;
        return this;
    }

    public static ActivityOptions build() {
        return new ActivityOptions();
    }
}
