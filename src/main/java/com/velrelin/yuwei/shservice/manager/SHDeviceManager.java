/*
 * Manages smart-home device data over the socket connection: each request method builds a protobuf
 * request, sends it through SHSocketManager, and hands the parsed response to a matching handler
 * that turns the server's result code into a DeviceEvent. Every state change goes out through
 * triggerEvent as a sticky EventBus post, so a subscriber that registers later still receives the
 * latest DeviceEvent. The last loaded device list is kept in two parallel forms, raw protobuf
 * records and converted DeviceEntity objects, refilled by a successful list load and cleared by
 * reset. Device messages pushed by the server update the matching cached entity, post an event and
 * are acknowledged back to the server.
 */
package com.velrelin.yuwei.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.yuwei.DB.entity.DeviceEntity;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHDevice;
import com.velrelin.yuwei.protobuf.SHDeviceMessage;
import com.velrelin.yuwei.protobuf.helper.Java2ProtoBuf;
import com.velrelin.yuwei.protobuf.helper.ProtoBuf2JavaBean;
import com.velrelin.yuwei.shservice.callback.Packetlistener;
import com.velrelin.yuwei.shservice.event.DeviceEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SHDeviceManager extends SHManager {
    /** Log **/
    private static final String TAG = SHDeviceManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads and shared through instance(); the constructor is still
     * public, so a caller using new gets a separate manager with its own empty lists.
     */
    private static SHDeviceManager inst = new SHDeviceManager();

    public static SHDeviceManager instance() {
        return inst;
    }

    /** manager **/
    SHSocketManager imSocketManager = SHSocketManager.instance();

    /** 数据相关 **/
    private List<DeviceEntity> deviceInfoList = new ArrayList<>();

    /**
     * Protobuf records exactly as the last successful list response delivered them, in the same
     * order as deviceInfoList.
     */
    private List<SHBaseDefine.DeviceInfo> shDeviceInfoList = new ArrayList<>();

    /** 其他 **/
    private DeviceEvent deviceEvent=new DeviceEvent(DeviceEvent.Event.NONE);

    public SHDeviceManager() {
        MyLog.d(TAG, "creating SHDeviceManager");

    }
    @Override
    public void doOnStart() {

    }

    @Override
    public void reset() {
        deviceEvent=new DeviceEvent(DeviceEvent.Event.NONE);
        deviceInfoList.clear();

        shDeviceInfoList.clear();
    }

    /**
     * Stores the event and posts it sticky; EventBus keeps one sticky event per class, so each
     * DeviceEvent replaces the previous one for subscribers that register later.
     */
    public  void triggerEvent(DeviceEvent event) {
        this.deviceEvent = event;
        EventBus.getDefault().postSticky(event);
    }
    /**
     * 请求设备详细信息
     * @param userId
     * @param roomId
     * @param categoryId
     * @param gatewayId
     */
    public void reqDevices(long userId, long roomId, int categoryId, long gatewayId){
        // LOADING is posted before the request is sent, and each of the three callback outcomes
        // ends in either LOAD_OK or LOAD_FAIL, so a progress display always gets a final state.
        triggerEvent(new DeviceEvent(DeviceEvent.Event.LOADING));
        MyLog.d(TAG, "reqDevices userId:: "+userId+"  roomId: "+ roomId + "   gatewayId: "+gatewayId);
        // The same four arguments given to this method are sent unchanged; nothing is checked
        // locally.
        SHDevice.SHNormalDeviceListReq deviceListReq = SHDevice.SHNormalDeviceListReq.newBuilder()
                .setUserId(userId)
                .setRoomId(roomId)
                .setCategoryId(categoryId)
                .setGatewayId(gatewayId)
                .build();
        int sid = 11;
        int cid = 2817;
        // The success callback treats the response as a CodedInputStream and parses it into the
        // list response; a parse error, a send failure and a timeout all end in the same LOAD_FAIL
        // event.
        imSocketManager.sendRequest(deviceListReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request devices success," + response);

                    SHDevice.SHNormalDeviceListRsp deviceListRsp = SHDevice.SHNormalDeviceListRsp.parseFrom((CodedInputStream) response);
                    onRepGetDevice(deviceListRsp);
                } catch (IOException e) {
                    triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
                    MyLog.e(TAG,"request device failed,cause by "+e.getMessage());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request device onFailed ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request device onTimeout ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
            }
        });

    }

    /**
     * 请求设备状态控制信息
     * @param userId
     * @param roomId
     * @param deviceId
     */
    public void reqDeviceStatusControl(long userId, long roomId, long deviceId,int deviceHistoryStatus){
        // Posts the in-progress event first; the callbacks end in UPDATE_DEVICE_HISTORY_BY_APP_OK
        // or _FAIL.
        triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_ING));
        MyLog.d(TAG, "reqDeviceStatusControl userId:: "+userId+"  roomId: "+ roomId + "   deviceId: "+deviceId+" deviceHistoryStatus = "+deviceHistoryStatus);
        //请求切换为与当前相反的状态
        SHBaseDefine.DeviceHistoryStatusType historyStatusType = Java2ProtoBuf.getDeviceHistoryStatusType(deviceHistoryStatus == 1 ? 0 : 1);
        // The request holds a list of device ids, so the single device is wrapped in a one-element
        // list.
        List<Long> list = new ArrayList<>();
        list.add(deviceId);
        SHDevice.SHDeviceStatusControlByAppReq statusControlByAppReq = SHDevice.SHDeviceStatusControlByAppReq.newBuilder()
                .setUserId(userId)
                .setRoomId(roomId)
                .addAllDeviceIdList(list)
                .setDeviceHistoryStatus(historyStatusType)
                .build();
        int sid = 11;
        int cid = 2849;
        // The listener captures historyStatusType so the handler can report the status that was
        // requested, since the response is only read for its result code and device id list.
        imSocketManager.sendRequest(statusControlByAppReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request devices status control success," + response);
                    SHDevice.SHDeviceStatusControlByAppRsp statusControlByAppRsp = SHDevice.SHDeviceStatusControlByAppRsp.parseFrom((CodedInputStream) response);
                    onRepDeviceStatueControl(statusControlByAppRsp,historyStatusType);

            } catch (IOException e) {
                    triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
                    MyLog.e(TAG,"request devices status control failed,cause by "+e.getMessage());
            }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request devices status control onFailed ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request devices status control onTimeout ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
            }
        });
    }
    /**
     * 请求套件挂载信息
     * @param userId
     * @param roomId
     * @param mac
     * @param suitId
     */
    public void reqSuitMount(long userId, long roomId, String mac,long suitId){
        // Posts DEVICE_SUIT_MOUNT_ING first; the callbacks end in DEVICE_SUIT_MOUNT_OK or
        // DEVICE_SUIT_MOUNT_FAIL.
        triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_ING));
        MyLog.d(TAG, "reqSuitMount userId:: " + userId + "  roomId: " + roomId + "   mac: " + mac+" suitId = "+suitId);
        //请求中固定发送 0，不使用 suitId 参数
        SHDevice.SHSuitMountReq suitMountReq = SHDevice.SHSuitMountReq.newBuilder()
                .setUserId(userId)
                .setRoomId(roomId)
                .setMac(mac)
                .setSuitId(0)
                .build();
        int sid = 11;
        int cid = 2873;
        // Same pattern as the other requests: a parse error, a send failure and a timeout are all
        // reported as DEVICE_SUIT_MOUNT_FAIL.
        imSocketManager.sendRequest(suitMountReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request suit mount success : " + response);
                    SHDevice.SHSuitMountRsp suitMountRsp = SHDevice.SHSuitMountRsp.parseFrom((CodedInputStream) response);
                    onRepSuitMount(suitMountRsp);
                } catch (IOException e) {
                    triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
                    MyLog.e(TAG, "request suit mount failed,cause by " + e.getMessage());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request suit mount onFailed ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request suit mount onTimeout ");
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
            }
        });
    }
    //处理服务器推送的设备消息
    public void onReqDeviceMsg(SHDeviceMessage.SHDeviceMsgData deviceMsgData){
        MyLog.d(TAG,"onReqDeviceMsg#msgType: " + deviceMsgData.getMsgType());
        // Only MESSAGE_TYPE_DEVICE is handled; every other message type is logged and ignored, and
        // no acknowledgement is sent for it.
        switch (deviceMsgData.getMsgType()) {
            case MESSAGE_TYPE_DEVICE: {
                SHBaseDefine.DeviceHistoryInfo deviceHistoryInfo = deviceMsgData.getDeviceHistoryInfo();
                try {
                    if (deviceHistoryInfo != null) {

                        int index;
                        for (index = 0; index < shDeviceInfoList.size(); index++) {
                            SHBaseDefine.DeviceInfo dInfo = shDeviceInfoList.get(index);
                            if (dInfo.getDeviceId() == deviceHistoryInfo.getDeviceId()) {
                                break;
                            }
                        }

                        DeviceEntity deviceEntity;
                        // Linear search of the cached entities by device id, stopping at the first
                        // match, so at most one entity is updated and at most one
                        // UPDATE_DEVICE_HISTORY_BY_SERVER event is posted per message. If nothing
                        // matches, for example before any list has loaded or after reset, no event
                        // is posted.
                        for (index = 0; index < deviceInfoList.size(); index++) {
                            deviceEntity = deviceInfoList.get(index);
                            if (deviceHistoryInfo.getDeviceId() == deviceEntity.getDeviceId()) {
                                MyLog.d(TAG, "jdoe----:" + ":" + deviceHistoryInfo.getDeviceStatus() + "    :" + deviceEntity
                                        .getDeviceHistoryStatusType() + " getHistoryId:" + deviceHistoryInfo.getHistoryId());
                                // The event carries the value returned by updateDeviceEntity; the
                                // list slot itself is not reassigned here.
                                deviceEntity = ProtoBuf2JavaBean.updateDeviceEntity(deviceEntity, deviceHistoryInfo);
                                MyLog.d(TAG, "jdoe----:>" + deviceHistoryInfo.getDeviceStatus() + "    :" + deviceEntity
                                        .getDeviceHistoryStatusType());
                                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_SERVER, deviceEntity));
                                break;
                            }
                        }
                    }
                    // The success acknowledgement is sent after the scan whether or not a matching
                    // device was found.
                    onRspDeviceMsgDataAck(deviceMsgData.getUserId(), deviceHistoryInfo.getHistoryId(), SHBaseDefine
                            .ResultCode.RESULT_SUCCESS);
                } catch (Exception e) {
                    onRspDeviceMsgDataAck(deviceMsgData.getUserId(), deviceHistoryInfo.getHistoryId(), SHBaseDefine
                            .ResultCode.RESULT_VALIDATE_FAILED);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tells the server the result of handling one pushed history record, identified by user id and
     * history id; the outcome is only logged, with no event and no retry.
     */
    public void onRspDeviceMsgDataAck(long userId, long historyId,SHBaseDefine.ResultCode resultType ){
        SHDeviceMessage.SHDeviceMsgDataAck msgDataAck = SHDeviceMessage.SHDeviceMsgDataAck.newBuilder()
                .setUserId(userId)
                .setHistoryId(historyId)
                .setResultCode(resultType)
                .build();
        int sid = 12;
        int cid = 3074;
        imSocketManager.sendRequest(msgDataAck, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {

                MyLog.d(TAG, "onRspDeviceMsgDataAck success ");
            }

            @Override
            public void onFailed() {

                MyLog.d(TAG, "onRspDeviceMsgDataAck onFailed ");
            }

            @Override
            public void onTimeout() {

                MyLog.d(TAG, "onRspDeviceMsgDataAck onTimeout ");
            }
        });


    }
    /**
     * 处理信息
     * @param deviceListRsp
     */
    public void onRepGetDevice(SHDevice.SHNormalDeviceListRsp deviceListRsp){
        // A null response posts LOAD_FAIL and leaves both cached lists as they were.
        if(deviceListRsp==null){
            MyLog.e(TAG,"decode deviceListRsp failed");
            triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
            return ;
        }
        SHBaseDefine.ResultCode code = deviceListRsp.getResultCode();
        MyLog.d(TAG, "onRepGetDevice code:: "+code);
        // Only RESULT_SUCCESS gives LOAD_OK; the two named failure codes and any other code all
        // give LOAD_FAIL, and on those paths the cached lists keep their previous contents.
        switch (code){
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request devices success = " + deviceListRsp.getDeviceInfoListList());
                // Both lists are emptied before refilling, so the cache holds only the latest
                // response, with entity i converted from record i; a response with 3 devices
                // leaves both lists at size 3.
                deviceInfoList.clear();
                shDeviceInfoList.clear();
                this.shDeviceInfoList.addAll(deviceListRsp.getDeviceInfoListList());
                for (SHBaseDefine.DeviceInfo shDeviceinfo : shDeviceInfoList) {
                    this.deviceInfoList.add(ProtoBuf2JavaBean.getDeviceEntity(shDeviceinfo));
                }
                DeviceEvent mDeviceEvent = new DeviceEvent(DeviceEvent.Event.LOAD_OK);
                // The OK event is given a copy of the manager's deviceInfoList.
                mDeviceEvent.setDeviceEntityList(new ArrayList<>(deviceInfoList));
                triggerEvent(mDeviceEvent);
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request devices fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request devices fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
                break;
            default:
                triggerEvent(new DeviceEvent(DeviceEvent.Event.LOAD_FAIL));
        }


    }
    /**
     * 处理设备状态控制信息
     * @param deviceStatusControlByAppRsp
     */
    public void onRepDeviceStatueControl(SHDevice.SHDeviceStatusControlByAppRsp deviceStatusControlByAppRsp, SHBaseDefine.DeviceHistoryStatusType historyStatusType){
        // A null response posts UPDATE_DEVICE_HISTORY_BY_APP_FAIL and stops.
        if(deviceStatusControlByAppRsp==null){
            MyLog.e(TAG,"deviceStatusControlByAppRsp failed");
            triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
            return ;
        }
        SHBaseDefine.ResultCode code = deviceStatusControlByAppRsp.getResultCode();
        MyLog.d(TAG, "onRepDeviceStatueControl code:: "+code);
        // Only RESULT_SUCCESS gives the OK event; every other result code, named or not, gives
        // UPDATE_DEVICE_HISTORY_BY_APP_FAIL.
        switch (code){
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request devices status control success = " + deviceStatusControlByAppRsp.getDeviceIdListList());
                DeviceEvent mDeviceEvent = new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_OK);
                // The ids come from the server's response, not from the request, while the status
                // is converted from the requested value passed in.
                mDeviceEvent.setDeviceIdList(deviceStatusControlByAppRsp.getDeviceIdListList());
                mDeviceEvent.setDeviceHistoryStatus(ProtoBuf2JavaBean.getDeviceHistoryStatusType(historyStatusType));
                triggerEvent(mDeviceEvent);
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request devices status control fail :"+code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request devices status control fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
                break;
            default:
                triggerEvent(new DeviceEvent(DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL));
        }


    }
    /**
     * 处理套件挂载返回信息
     */
    public void onRepSuitMount(SHDevice.SHSuitMountRsp suitMountRsp){
        // A null response posts DEVICE_SUIT_MOUNT_FAIL and stops.
        if(suitMountRsp==null){
            MyLog.e(TAG,"suitMountRsp failed");
            triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
            return ;
        }
        SHBaseDefine.ResultCode code = suitMountRsp.getResultCode();
        MyLog.d(TAG, "onRepSuitMount code:: "+code);
        // Success posts DEVICE_SUIT_MOUNT_OK with no payload, since nothing is read from the
        // response except its result code; every other code posts DEVICE_SUIT_MOUNT_FAIL.
        switch (code){
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request suit mount success ");
                DeviceEvent mDeviceEvent = new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_OK);
                triggerEvent(mDeviceEvent);
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request suit mount fail :"+code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request suit mount fail : " + code);
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
                break;
            default:
                triggerEvent(new DeviceEvent(DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL));
        }
    }

    /* 登录成功 */
    public void onNormalLoginOk(){

    }

    /* 局域网登录成功 */
    public void onLocalLoginOk(){
    }

    /* 局域网服务器连接成功 */
    public void onLocalNetOk(){

    }

}
