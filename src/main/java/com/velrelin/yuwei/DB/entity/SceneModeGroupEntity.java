/*
 * Holds one group inside a scene mode. It points to its mode through sceneModeId, the same id
 * field the mode entity carries, and holds its own list of detail entities, giving a mode, group
 * and detail nesting. Each group has a name, an ordering number, a start and an end time stored as
 * longs, a repeat rate string and three condition pairs, each pairing a trigger type with a
 * reading for temperature, humidity or air quality. Setters store values as given without range
 * checks, and the inherited id, created and updated fields are read and written through the
 * overrides.
 */
package com.velrelin.yuwei.DB.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 场景模式群组
 */
public class SceneModeGroupEntity extends PeerEntity implements Serializable {

    private long sceneModeGroupId;
    private long sceneModeId;
    private String groupName;
    /**
     * The ordering number is kept as given, and nothing in this class makes it unique among
     * sibling groups or sorts any list by it.
     */
    private int seqNo;
    /**
     * Start and end are independent longs, and nothing in this class ties endTime to startTime.
     */
    private long startTime;
    private long endTime;
    private String repeatRate;

    /**
     * Each threshold int is paired with the trigger type int declared before it, and both are
     * stored separately, so setting one leaves the other unchanged.
     */
    private int temperatureTriggerType;
    private int temperature;

    private int humidityTriggerType;
    private int humidity;

    private int airQualityTriggerType;
    private int airQuality;


    /**
     * Stays null until setDetailInfoList is called, and the getter returns the stored reference
     * itself rather than a copy.
     */
    private List<SceneModeDetailEntity> detailInfoList;


    public SceneModeGroupEntity() {}

    public SceneModeGroupEntity(final Long id) {
        this.id = id;
    }

    public long getSceneModeGroupId() {
        return sceneModeGroupId;
    }

    public void setSceneModeGroupId(final long sceneModeGroupId) {
        this.sceneModeGroupId = sceneModeGroupId;
    }

    public long getSceneModeId() {
        return sceneModeId;
    }

    public void setSceneModeId(final long sceneModeId) {
        this.sceneModeId = sceneModeId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(final int seqNo) {
        this.seqNo = seqNo;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public String getRepeatRate() {
        return repeatRate;
    }

    public void setRepeatRate(final String repeatRate) {
        this.repeatRate = repeatRate;
    }

    public int getTemperatureTriggerType() {
        return temperatureTriggerType;
    }

    public void setTemperatureTriggerType(final int temperatureTriggerType) {
        this.temperatureTriggerType = temperatureTriggerType;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(final int temperature) {
        this.temperature = temperature;
    }

    public int getHumidityTriggerType() {
        return humidityTriggerType;
    }

    public void setHumidityTriggerType(final int humidityTriggerType) {
        this.humidityTriggerType = humidityTriggerType;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(final int humidity) {
        this.humidity = humidity;
    }

    public int getAirQualityTriggerType() {
        return airQualityTriggerType;
    }

    public void setAirQualityTriggerType(final int airQualityTriggerType) {
        this.airQualityTriggerType = airQualityTriggerType;
    }

    public int getAirQuality() {
        return airQuality;
    }

    public void setAirQuality(final int airQuality) {
        this.airQuality = airQuality;
    }

    public List<SceneModeDetailEntity> getDetailInfoList() {
        return detailInfoList;
    }

    public void setDetailInfoList(final List<SceneModeDetailEntity> detailInfoList) {
        this.detailInfoList = detailInfoList;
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

    @Override
    public int getType() {
        // Always 0, matching SceneModeEntity, so this value alone does not distinguish a group
        // from a mode.
        return 0;
    }


}
