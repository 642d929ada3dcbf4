/*
 * An event object that holds one Event value set at construction.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 网关事件: stages of sending the gateway MAC.
 */
public class GatewayEvent {

    private Event event;

    public GatewayEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "GatewayEvent[" + event + "]";
    }

    /**
     * SEND_MAC_ING, followed by either SEND_MAC_OK or SEND_MAC_FAIL.
     */
    public enum Event {
        NONE,
        SEND_MAC_ING,
        SEND_MAC_OK,
        SEND_MAC_FAIL,
    }
}
