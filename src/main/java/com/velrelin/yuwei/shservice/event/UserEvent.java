/*
 * An event object that holds one Event value set at construction.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 用户事件: stages of a register request.
 */
public class UserEvent {

    private Event event;

    public UserEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "UserEvent[" + event + "]";
    }

    /**
     * REGISTER_ING, followed by one of four outcomes: OK, FAIL, HAS_REGISTER or
     * VERIFY_CODE_EXPIRED.
     */
    public enum Event {
        NONE,
        REGISTER_ING,
        REGISTER_OK,
        REGISTER_FAIL,
        REGISTER_HAS_REGISTER,
        REGISTER_VERIFY_CODE_EXPIRED,
    }
}
