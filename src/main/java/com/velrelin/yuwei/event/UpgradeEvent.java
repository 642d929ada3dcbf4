package com.velrelin.yuwei.event;

/**
 * Progress of a firmware upgrade: download (with percent), copy to the box, and the box's check.
 */
public class UpgradeEvent {

    public enum Event {
        FIRMWARE_DOWNLOAD_SUCCESS, FIRMWARE_DOWNLOAD_FAIL, FIRMWARE_DOWNLOAD_PROGRESS,
        FIRMWARE_COPY_SUCCESS, FIRMWARE_COPY_FAIL, FIRMWARE_VERIFY_SUCCESS, FIRMWARE_VERIFY_FAIL
    }

    private Event event;
    private int progress;

    public UpgradeEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
