/*
 * Sends a gateway MAC address for a user and room to the server through the shared socket manager,
 * and reports progress as sticky gateway events. doSendMac posts SEND_MAC_ING and sends the
 * request with a listener. A parsed reply goes to onRspSendMac, which turns its result code into
 * SEND_MAC_OK or SEND_MAC_FAIL. Every event passes through triggerEvent, so gatewayEvent holds the
 * last state posted until reset sets it back to NONE.
 */
package com.velrelin.yuwei.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHGateway;
import com.velrelin.yuwei.shservice.callback.Packetlistener;
import com.velrelin.yuwei.shservice.event.GatewayEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SHGatewayManager extends SHManager {
    private static final String TAG = SHGatewayManager.class.getSimpleName();
    /**
     * Singleton created when the class loads and returned by instance(); the public constructor
     * can still make other instances, each with its own gatewayEvent.
     */
    private static SHGatewayManager inst = new SHGatewayManager();
    SHSocketManager imSocketManager = SHSocketManager.instance();
    /**
     * Last gateway event posted; it starts at NONE and changes only in triggerEvent and reset.
     */
    private GatewayEvent gatewayEvent = new GatewayEvent(GatewayEvent.Event.NONE);

    public static SHGatewayManager instance() {
        return inst;
    }

    public SHGatewayManager() {
        MyLog.d(TAG,"creating SHGatewayManager");
    }


    @Override
    public void doOnStart() {

    }

    @Override
    public void reset() {
        gatewayEvent = new GatewayEvent(GatewayEvent.Event.NONE);
    }

    /**
     * The event is recorded before it is posted as sticky, so EventBus keeps it and also delivers
     * it to subscribers that register later.
     */
    public void triggerEvent(GatewayEvent event) {
        gatewayEvent = event;
        EventBus.getDefault().postSticky(event);
    }


    public void doSendMac(long userId,long roomId,String mac){
        triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_ING));
        MyLog.d(TAG,"doSendMac userId:: "+userId+"  roomId: "+roomId+"   mac: "+mac);
        SHGateway.SHGatewaySendMacReq gatewaySendMacReq = SHGateway.SHGatewaySendMacReq.newBuilder().setUserId(userId)
                .setRoomId(roomId).setGatewayMac(mac).build();
        // Service and command ids that the socket manager sends with this request.
        int sid = 10;
        int cid = 2587;
        // Only a parsed reply with RESULT_SUCCESS leads to SEND_MAC_OK; a parse error, a failure
        // or a timeout each post SEND_MAC_FAIL.
        imSocketManager.sendRequest(gatewaySendMacReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG,"request send mac success,"+response);
                    // The response must be a CodedInputStream holding the encoded reply; an
                    // IOException while parsing is reported as SEND_MAC_FAIL.
                    SHGateway.SHGatewaySendMacRsp sendMacRsp = SHGateway.SHGatewaySendMacRsp.parseFrom((CodedInputStream) response);
                    onRspSendMac(sendMacRsp);
                } catch (IOException e) {
                    triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                    MyLog.e(TAG,"request send mac,cause by "+e.getMessage());
                }
            }
            @Override
            public void onFailed() {
                MyLog.d(TAG,"request send mac onFailed ");
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
            }
            @Override
            public void onTimeout() {
                MyLog.d(TAG,"request send mac onTimeout ");
                triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
            }
        });


    }


    /**
     * A null reply counts as a failure. The two named failure codes and the default branch differ
     * only in what they log, and all of them post SEND_MAC_FAIL.
     */
    public void onRspSendMac(SHGateway.SHGatewaySendMacRsp sendMacRsp){
        if (sendMacRsp== null) {
            MyLog.e(TAG,"sendMacRsp failed");
            triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
        }else{
            SHBaseDefine.ResultCode code =sendMacRsp.getResultCode();
            MyLog.d(TAG,"sendMacRsp code:: "+code);
            switch (code){
                case RESULT_SUCCESS:
                    MyLog.d(TAG,"request send mac success ");
                    triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_OK));
                    break;
                case RESULT_VALIDATE_FAILED:
                    MyLog.e(TAG,"request send mac fail :" + code);
                    triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                    break;
                case RESULT_SEND_FAILED:
                    MyLog.e(TAG,"request send mac fail : " + code);
                    triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                    break;
                default:
                    triggerEvent(new GatewayEvent(GatewayEvent.Event.SEND_MAC_FAIL));
                    break;
            }
        }
    }


    public void onNormalLoginOk() {
    }

    public void onLocalLoginOk() {
    }

    public void onLocalNetOk() {
    }
}
