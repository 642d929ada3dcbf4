/*
 * Carries one Event value and optional payloads for subscribers. The constructors set only the
 * event and, optionally, one device; the device list, the id list and the history status come
 * through setters, and unset ones read as null or 0.
 */
package com.velrelin.yuwei.shservice.event;

import com.velrelin.yuwei.DB.entity.DeviceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备事件: a stage of a device request, or a device state the server pushed.
 */
public class DeviceEvent {

    private Event event;
    private DeviceEntity deviceEntity;
    /**
     * Holds its own list, filled by setDeviceEntityList.
     */
    private List<DeviceEntity> deviceEntityList;
    /**
     * Kept as passed in, with no copy, unlike the entity list.
     */
    private List<Long> deviceIdList;
    /**
     * Stays 0 unless the setter is called.
     */
    private int deviceHistoryStatus;

    public DeviceEvent(Event event) {
        this.event = event;
    }

    public DeviceEvent(Event event, DeviceEntity deviceEntity) {
        this.event = event;
        this.deviceEntity = deviceEntity;
    }

    public Event getEvent() {
        return event;
    }

    public DeviceEntity getDeviceEntity() {
        return deviceEntity;
    }

    public List<DeviceEntity> getDeviceEntityList() {
        return deviceEntityList;
    }

    /**
     * Keeps a copy, so the subscriber's list is not changed by the manager's next reply.
     */
    public void setDeviceEntityList(List<DeviceEntity> deviceEntityList) {
        // A shallow copy: the list is new, but the DeviceEntity objects are still shared with the
        // caller.
        this.deviceEntityList = deviceEntityList == null ? null : new ArrayList<>(deviceEntityList);
    }

    public List<Long> getDeviceIdList() {
        return deviceIdList;
    }

    public void setDeviceIdList(List<Long> deviceIdList) {
        this.deviceIdList = deviceIdList;
    }

    public int getDeviceHistoryStatus() {
        return deviceHistoryStatus;
    }

    public void setDeviceHistoryStatus(int deviceHistoryStatus) {
        this.deviceHistoryStatus = deviceHistoryStatus;
    }

    @Override
    public String toString() {
        // Shows only the event, not the payloads.
        return "DeviceEvent[" + event + "]";
    }

    /**
     * Request stages come in threes (_ING, then _OK or _FAIL) for loading, history updates from
     * the app and suit mounting; UPDATE_DEVICE_HISTORY_BY_SERVER stands alone.
     */
    public enum Event {
        NONE,
        LOADING,
        LOAD_OK,
        LOAD_FAIL,
        UPDATE_DEVICE_HISTORY_BY_APP_ING,
        UPDATE_DEVICE_HISTORY_BY_APP_OK,
        UPDATE_DEVICE_HISTORY_BY_APP_FAIL,
        UPDATE_DEVICE_HISTORY_BY_SERVER,
        DEVICE_SUIT_MOUNT_ING,
        DEVICE_SUIT_MOUNT_OK,
        DEVICE_SUIT_MOUNT_FAIL,
    }
}
