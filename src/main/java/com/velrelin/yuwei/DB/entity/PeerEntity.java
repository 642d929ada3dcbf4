/*
 * Holds the row id and created/updated stamps shared by stored entities. Each subclass reports its
 * own type number through getType(). The class is Serializable, so subclass fields must be
 * serializable as well.
 */
package com.velrelin.yuwei.DB.entity;

import java.io.Serializable;

/**
 * Common base of the stored entities: row id and the created/updated times (seconds).
 */
public abstract class PeerEntity implements Serializable {
    /**
     * Stays null until the row is stored; the DAO sets it after the insert.
     */
    protected Long id;
    protected int created;
    protected int updated;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public abstract int getType();
}
