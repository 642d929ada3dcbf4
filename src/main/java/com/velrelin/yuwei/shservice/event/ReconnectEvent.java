/*
 * Outcome of reconnecting: nothing yet, succeeded, or reconnecting disabled.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 重连事件
 */
public enum ReconnectEvent {
    NONE,
    SUCCESS,
    DISABLE
}
