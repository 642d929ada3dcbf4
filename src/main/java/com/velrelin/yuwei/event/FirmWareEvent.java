package com.velrelin.yuwei.event;

/**
 * The box's state as the storage screens need it: whether its card is loaded, and Wi-Fi loss or
 * return.
 */
public class FirmWareEvent {

    public enum Event {
        IS_LOADED_TF_CARD, WIFI_DISCONNECT, WIFI_CONNECTED
    }

    private Event event;
    private boolean loadedTfcark;

    public FirmWareEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public boolean isLoadedTfcark() {
        return loadedTfcark;
    }

    public void setLoadedTfcark(boolean loadedTfcark) {
        this.loadedTfcark = loadedTfcark;
    }
}
