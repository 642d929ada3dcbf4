/*
 * Pairs an Event kind with an untyped Object payload; both fields are public and set directly.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 优先级事件
 */
public class PriorityEvent {
    //需要优先处理的事件，将Event直接放在此处
    public PriorityEvent.Event event;
    public Object object;
    public enum Event {
        MSG_RECEIVED_MESSAGE
    }
}
