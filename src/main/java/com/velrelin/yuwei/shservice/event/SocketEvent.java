/*
 * Connection stages: requesting message-server addresses, connecting to that server, and
 * disconnection, each with its outcome.
 */
package com.velrelin.yuwei.shservice.event;

/**
 * 网络状态事件
 */
public enum SocketEvent {
    NONE,
    REQING_MSG_SERVER_ADDRS,
    REQ_MSG_SERVER_ADDRS_FAILED,
    REQ_MSG_SERVER_ADDRS_SUCCESS,
    CONNECTING_MSG_SERVER,
    CONNECT_MSG_SERVER_SUCCESS,
    CONNECT_MSG_SERVER_FAILED,
    MSG_SERVER_DISCONNECTED,
}
