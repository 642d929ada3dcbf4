/*
 * An event object that holds one Event value set at construction.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 验证码事件: stages of the verify-code requests.
 */
public class OtherEvent {

    private Event event;

    public OtherEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "OtherEvent[" + event + "]";
    }

    /**
     * Two flows: getting a code (ING, then OK, FAIL or HAS_REGISTER) and checking a code (ING,
     * then OK or FAIL).
     */
    public enum Event {
        NONE,
        GET_VERIFY_CODE_ING,
        GET_VERIFY_CODE_OK,
        GET_VERIFY_CODE_FAIL,
        GET_VERIFY_CODE_HAS_REGISTER,
        IS_VERIFY_CODE_ING,
        IS_VERIFY_CODE_OK,
        IS_VERIFY_CODE_FAIL,
    }
}
