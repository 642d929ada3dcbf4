package com.velrelin.yuwei.protobuf.base;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Header of a message-server packet. A packet is these 16 bytes, big-endian, then the protobuf
 * body:
 * <pre>
 * int32 length     whole packet, header included
 * int16 version
 * int16 flag
 * int16 service_id
 * int16 command_id
 * int16 seq_num    a reply carries the seq_num of its request; pushes from the server carry 0
 * int16 reserved
 * </pre>
 */
public class Header {
    public static final int HEADER_LENGTH = 16;

    private int length;
    private short version;
    private short flag;
    private short serviceId;
    private short commandId;
    private short seqnum;
    private short reserved;

    /**
     * Header followed by a body of bodyLength bytes; sets length to match.
     */
    public ChannelBuffer encode(int bodyLength) {
        length = HEADER_LENGTH + bodyLength;
        ChannelBuffer buffer = ChannelBuffers.buffer(HEADER_LENGTH);
        buffer.writeInt(length);
        buffer.writeShort(version);
        buffer.writeShort(flag);
        buffer.writeShort(serviceId);
        buffer.writeShort(commandId);
        buffer.writeShort(seqnum);
        buffer.writeShort(reserved);
        return buffer;
    }

    /**
     * Reads the header from the start of a whole packet, leaving the buffer at the body.
     */
    public void decode(ChannelBuffer buffer) {
        length = buffer.readInt();
        version = buffer.readShort();
        flag = buffer.readShort();
        serviceId = buffer.readShort();
        commandId = buffer.readShort();
        seqnum = buffer.readShort();
        reserved = buffer.readShort();
    }

    public int getLength() {
        return length;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public short getFlag() {
        return flag;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public short getServiceId() {
        return serviceId;
    }

    public void setServiceId(short serviceId) {
        this.serviceId = serviceId;
    }

    public short getCommandId() {
        return commandId;
    }

    public void setCommandId(short commandId) {
        this.commandId = commandId;
    }

    public short getSeqnum() {
        return seqnum;
    }

    public void setSeqnum(short seqnum) {
        this.seqnum = seqnum;
    }

    public short getReserved() {
        return reserved;
    }

    public void setReserved(short reserved) {
        this.reserved = reserved;
    }

    @Override
    public String toString() {
        return "Header[length=" + length + ", sid=" + serviceId + ", cid=" + commandId + ", seq=" + seqnum + "]";
    }
}
