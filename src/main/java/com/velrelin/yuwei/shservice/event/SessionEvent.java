/*
 * Outcomes for the recent-session list: loaded, failed, updated, and a session pinned to the top.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 最近联系人
 */
public enum SessionEvent {
    RECENT_SESSION_LIST_SUCCESS,
    RECENT_SESSION_LIST_FAILURE,
    RECENT_SESSION_LIST_UPDATE,
    SET_SESSION_TOP
}
