/*
 * Routes incoming packets by command id to the matching manager singleton, after parsing the
 * buffer into the protobuf message for that command. Parse errors are logged with the command id
 * and the packet is dropped; unknown ids are ignored.
 */
package com.velrelin.yuwei.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.yuwei.log.Logger;
import com.velrelin.yuwei.protobuf.SHDeviceMessage;
import com.velrelin.yuwei.protobuf.SHLogin;

import java.io.IOException;

public class SHPacketDispatcher {

    private static Logger logger = Logger.getLogger(SHPacketDispatcher.class);

    public static void loginPacketDispatcher(int commandId, CodedInputStream buffer) {
        switch (commandId) {
            // kicked by server
            case 263:
                // On IOException the login manager is never called, so a malformed kick or logout
                // packet produces no callback.
                try {
                    SHLogin.SHKickUser imKickUser = SHLogin.SHKickUser.parseFrom(buffer);
                    SHLoginManager.instance().onKickout(imKickUser);
                } catch (IOException e) {
                    logger.e("loginPacketDispatcher# error,cid:%d", commandId);
                }
                break;

            // logout response
            case 262:
                try {
                    SHLogin.SHLogoutRsp imLogoutRsp = SHLogin.SHLogoutRsp.parseFrom(buffer);
                    SHLoginManager.instance().onRepLoginOut(imLogoutRsp);

                } catch (IOException e) {
                    logger.e("loginPacketDispatcher# error,cid:%d", commandId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every command id falls to default, so message-service packets are consumed with no action.
     */
    public static void msgPacketDispatcher(int commandId, CodedInputStream buffer) {
        switch (commandId) {
            default:
                break;
        }
    }

    /**
     * 服务器的设备网关
     */
    public static void deviceMsgPacketDispatcher(int commandId, CodedInputStream buffer) {
        logger.d("-deviceMsgPacketDispatcher-");
        // Only command 3073 is handled, by forwarding it to SHDeviceManager.onReqDeviceMsg; other
        // ids are ignored after the debug log.
        switch (commandId) {
            // device state pushed by the server
            case 3073:
                try {
                    SHDeviceMessage.SHDeviceMsgData deviceMsgData = SHDeviceMessage.SHDeviceMsgData.parseFrom(buffer);
                    SHDeviceManager.instance().onReqDeviceMsg(deviceMsgData);
                } catch (IOException e) {
                    logger.e("deviceMsgPacketDispatcher# error,cid:%d", commandId);
                }
                break;
            default:
                break;
        }
    }
}
