/*
 * Holds one room's description: ids that tie it to a hotel, floor, gateway and admin, contact
 * fields, two status ints, two image URLs, and two pairs of length and width ints. It is filled
 * only through setters. DaoMaster registers no table for it, so nothing here stores or reads it
 * back.
 */
package com.velrelin.yuwei.DB.entity;

/**
 * 房间实体
 */
public class RoomEntity {

    private long roomId;
    private long hotelId;
    private long floorId;
    private long gatewayId;
    private String roomName;
    private String roomPhone;
    private String email;
    private long adminId;
    private int status;
    private int shieldStatus;
    /**
     * Both URL fields are kept as plain strings; nothing here loads or checks them.
     */
    private String backImageUrl;
    private int dmLength;
    /**
     * The dm and grids pairs are separate sizes and are set independently of each other.
     */
    private int dmWidth;
    private int gridsLength;
    private int gridsWidth;
    private String avatarUrl;

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setHotelId(long hotelId) {
        this.hotelId = hotelId;
    }

    public void setFloorId(long floorId) {
        this.floorId = floorId;
    }

    public void setGatewayId(long gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRoomPhone(String roomPhone) {
        this.roomPhone = roomPhone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setShieldStatus(int shieldStatus) {
        this.shieldStatus = shieldStatus;
    }

    public void setBackImageUrl(String backImageUrl) {
        this.backImageUrl = backImageUrl;
    }

    public void setDmLength(int dmLength) {
        this.dmLength = dmLength;
    }

    public void setDmWidth(int dmWidth) {
        this.dmWidth = dmWidth;
    }

    public void setGridsLength(int gridsLength) {
        this.gridsLength = gridsLength;
    }

    public void setGridsWidth(int gridsWidth) {
        this.gridsWidth = gridsWidth;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
