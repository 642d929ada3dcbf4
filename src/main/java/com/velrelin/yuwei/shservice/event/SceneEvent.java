/*
 * Carries a scene-mode state change: an Event value plus optional payload filled in through
 * setters, either a list of scene modes, a single scene mode, or the id the server returned for a
 * create. Which payload field is meaningful depends on the Event value; the others keep their
 * defaults.
 */
package com.velrelin.yuwei.shservice.event;

import com.velrelin.yuwei.DB.entity.SceneModeEntity;

import java.util.List;

public class SceneEvent {

    //场景模式
    private Event event;
    /**
     * Set for list results; stays null unless a setter fills it.
     */
    private List<SceneModeEntity> sceneModeEntityList;
    /**
     * Set when the event concerns a single scene mode; null otherwise.
     */
    private SceneModeEntity sceneModeEntity;
    //创建返回的id
    private long sceneModeId;

    /**
     * Only the event kind is set here, so sceneModeId starts at 0 and both payload fields at null
     * until a setter runs.
     */
    public SceneEvent(Event event){
        this.event = event;
    }
    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public List<SceneModeEntity> getSceneModeEntityList() {
        return sceneModeEntityList;
    }

    public void setSceneModeEntityList(List<SceneModeEntity> sceneModeEntityList) {
        this.sceneModeEntityList = sceneModeEntityList;
    }

    public SceneModeEntity getSceneModeEntity() {
        return sceneModeEntity;
    }

    public void setSceneModeEntity(SceneModeEntity sceneModeEntity) {
        this.sceneModeEntity = sceneModeEntity;
    }

    public long getSceneModeId() {
        return sceneModeId;
    }

    public void setSceneModeId(long sceneModeId) {
        this.sceneModeId = sceneModeId;
    }

    /**
     * Each operation has an in-progress, OK and FAIL value, so a subscriber can show progress and
     * then the result.
     */
    public enum Event {
        NONE,
        LOADING,
        LOAD_OK,
        LOAD_FAIL,
        GET_SCENE_MODE_LIST_ING,
        GET_SCENE_MODE_LIST_OK,
        GET_SCENE_MODE_LIST_FAIL,
        CREATE_SCENE_MODE_ING,
        CREATE_SCENE_MODE_OK,
        CREATE_SCENE_MODE_FAIL,
        MODIFY_SCENE_MODE_ING,
        MODIFY_SCENE_MODE_OK,
        MODIFY_SCENE_MODE_FAIL,
        DELETE_SCENE_MODE_ING,
        DELETE_SCENE_MODE_OK,
        DELETE_SCENE_MODE_FAIL,
        MODIFY_SCENE_MODE_GROUP_ING,
        MODIFY_SCENE_MODE_GROUP_OK,
        MODIFY_SCENE_MODE_GROUP_FAIL,
    }
}
