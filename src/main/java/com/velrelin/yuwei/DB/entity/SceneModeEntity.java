/*
 * Holds one scene mode of a room as a plain data object: its own id, the owning room's id, a name,
 * two icon names, an integer status and the list of group entities under it. Identity and
 * timestamps live in inherited fields, which the overrides below read and write directly, and the
 * class reports type 0.
 */
package com.velrelin.yuwei.DB.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 场景模式
 */
@SuppressWarnings("ALL")
public class SceneModeEntity extends PeerEntity implements Serializable {

    private long sceneModeId;
    private long roomId;
    private String sceneModeName;
    private String iconName;
    private String hitIconName;
    private int status;

    /**
     * Stays null until setGroupInfoList is called, and the getter returns the stored list
     * reference itself, so callers share one list.
     */
    private List<SceneModeGroupEntity> groupInfoList;

    public SceneModeEntity() {}

    /**
     * Sets only the inherited id, and every other field keeps its default of 0 or null.
     */
    public SceneModeEntity(final Long id) {
        this.id = id;
    }


    public long getSceneModeId() {
        return sceneModeId;
    }

    public void setSceneModeId(final long sceneModeId) {
        this.sceneModeId = sceneModeId;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(final long roomId) {
        this.roomId = roomId;
    }

    public String getSceneModeName() {
        return sceneModeName;
    }

    public void setSceneModeName(final String sceneModeName) {
        this.sceneModeName = sceneModeName;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(final String iconName) {
        this.iconName = iconName;
    }

    public String getHitIconName() {
        return hitIconName;
    }

    public void setHitIconName(final String hitIconName) {
        this.hitIconName = hitIconName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public List<SceneModeGroupEntity> getGroupInfoList() {
        return groupInfoList;
    }

    public void setGroupInfoList(final List<SceneModeGroupEntity> groupInfoList) {
        this.groupInfoList = groupInfoList;
    }

    @Override
    public int getCreated() {
        return created;
    }

    @Override
    public void setCreated(final int created) {
        this.created = created;
    }

    @Override
    public int getUpdated() {
        return updated;
    }

    @Override
    public void setUpdated(final int updated) {
        this.updated = updated;
    }

    /**
     * Returns the constant 0 whatever the field values are, and the group entity returns the same
     * value.
     */
    @Override
    public int getType() {
        return 0;
    }


}
