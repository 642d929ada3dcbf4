/*
 * Signals that user info has loaded or has since changed.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 用户信息事件
 */
public enum UserInfoEvent {
    USER_INFO_OK,
    USER_INFO_UPDATE
}
