/*
 * Plain row of the SessionInfo table, read and written by SessionDao. id stays null until
 * inserted, and sessionKey must be set because its column is NOT NULL and UNIQUE.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 会话实体: a recent conversation, keyed by its session key.
 */
public class SessionEntity {

    private Long id;
    private String sessionKey;
    private int updated;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }
}
