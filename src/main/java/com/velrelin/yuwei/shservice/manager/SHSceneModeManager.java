/*
 * Sends scene mode requests (list, create, delete, modify) to the server through the shared
 * SHSocketManager and turns each outcome into a SceneEvent posted as a sticky EventBus event. Each
 * req method builds a protobuf request, sends it with a fixed sid and its own cid, and registers a
 * Packetlistener. On success the listener parses the reply and hands it to the matching onRep
 * method, which maps the result code to an OK or FAIL event. Transport failure, timeout and decode
 * errors all end in that operation's FAIL event. Callers get results only through EventBus, never
 * as return values.
 */
package com.velrelin.yuwei.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.yuwei.DB.entity.SceneModeEntity;
import com.velrelin.yuwei.DB.entity.SceneModeGroupEntity;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHSceneMode;
import com.velrelin.yuwei.protobuf.helper.Java2ProtoBuf;
import com.velrelin.yuwei.protobuf.helper.ProtoBuf2JavaBean;
import com.velrelin.yuwei.shservice.callback.Packetlistener;
import com.velrelin.yuwei.shservice.event.SceneEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Eagerly created singleton reached through instance(); the public constructor still permits other
 * instances, each with its own sceneEvent field.
 */
public class SHSceneModeManager extends SHManager {
    private static final String TAG = SHSceneModeManager.class.getSimpleName();
    private static SHSceneModeManager inst = new SHSceneModeManager();

    public static SHSceneModeManager instance() {
        return inst;
    }

    /**
     * Every request in this class goes through this socket manager, captured once from
     * SHSocketManager.instance() when the object is initialised.
     */
    SHSocketManager imSocketManager = SHSocketManager.instance();

    /**
     * Holds the last event passed to triggerEvent; it starts as NONE and reset puts it back to
     * NONE.
     */
    private SceneEvent sceneEvent = new SceneEvent(SceneEvent.Event.NONE);

    public SHSceneModeManager() {
        MyLog.d(TAG, "scene#creating SHSceneModeManager");
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        // Only the local field is cleared; SceneEvents already posted sticky to EventBus are not
        // removed here.
        sceneEvent = new SceneEvent(SceneEvent.Event.NONE);
    }

    /**
     * Single exit point for results: records the event and posts it sticky, so EventBus keeps the
     * latest SceneEvent and delivers it to subscribers that register later. Because all operations
     * share the SceneEvent class, a late subscriber sees only the most recent one; for example, a
     * DELETE_SCENE_MODE_OK posted after GET_SCENE_MODE_LIST_OK replaces it.
     */
    public void triggerEvent(SceneEvent event) {
        sceneEvent = event;
        //  posing to who care about this event
        EventBus.getDefault().postSticky(event);
    }

    //------------------------------------------------------------request to server-------------------------------------------------
    public void reqGetSceneModeList(final long userId, long roomId) {
        // Asks for the scene modes of one room for a user; the answer arrives later as
        // GET_SCENE_MODE_LIST_OK carrying entities, or as GET_SCENE_MODE_LIST_FAIL.
        MyLog.d(TAG, "reqGetSceneModeList#userId:" + userId + "  roomId:" + roomId);

        SHSceneMode.SHNormalSceneModeListReq sceneModeListReq = SHSceneMode.SHNormalSceneModeListReq.newBuilder().setUserId(userId).setRoomId(roomId).build();
        // All requests here use sid 15 and differ only in cid (3841 list, 3845 create, 3855
        // delete, 3847 modify); sendRequest receives both together with the message.
        int sid = 15;
        int cid = 3841;

        // Three callback paths: onSuccess parses and delegates, while onFailed and onTimeout post
        // the FAIL event directly without any reply.
        imSocketManager.sendRequest(sceneModeListReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request get scene mode list success," + response);
                    // The response is cast to CodedInputStream before parsing; only an IOException
                    // from this step is caught and turned into GET_SCENE_MODE_LIST_FAIL.
                    SHSceneMode.SHNormalSceneModeListRsp sceneModeListRsp = SHSceneMode.SHNormalSceneModeListRsp.parseFrom((CodedInputStream) response);
                    onRepGetSceneModeList(sceneModeListRsp);
                } catch (IOException e) {
                    triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                    MyLog.e(TAG, "request get scene mode list failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request get scene mode list onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request get scene mode list onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
            }
        });
    }

    /**
     * Sends a new scene mode built from the entity: id, room, name, both icon names, status
     * (converted through Java2ProtoBuf.getUsedStatusType) and the created value are copied into a
     * SceneModeInfo. The outcome is CREATE_SCENE_MODE_OK with the server's scene mode id, or
     * CREATE_SCENE_MODE_FAIL.
     */
    public void reqCreateSceneMode(final long userId, SceneModeEntity sceneModeEntity) {
        MyLog.d(TAG, "reqCreateSceneMode#userId:" + userId);

        SHSceneMode.SHSceneModeCreateReq.Builder sceneModeCreateReqBuild = SHSceneMode.SHSceneModeCreateReq.newBuilder();
        sceneModeCreateReqBuild.setUserId(userId);

        SHBaseDefine.SceneModeInfo.Builder sceneModeInfoBuild = SHBaseDefine.SceneModeInfo.newBuilder();
        sceneModeInfoBuild.setSceneModeId(sceneModeEntity.getSceneModeId())
                .setRoomId(sceneModeEntity.getRoomId())
                .setSceneModeName(sceneModeEntity.getSceneModeName())
                .setIconName(sceneModeEntity.getIconName())
                .setHitIconName(sceneModeEntity.getHitIconName())
                .setStatus(Java2ProtoBuf.getUsedStatusType(sceneModeEntity.getStatus()))
                .setCreated(sceneModeEntity.getCreated());

        List<SceneModeGroupEntity> groupEntityList = sceneModeEntity.getGroupInfoList();
        if (groupEntityList != null)
        for (SceneModeGroupEntity entity : groupEntityList) {
        }

        // Passing the builder makes protobuf build the SceneModeInfo at this point, so every field
        // must be set on sceneModeInfoBuild before this call; later changes to it are not sent.
        sceneModeCreateReqBuild.setSceneModeInfo(sceneModeInfoBuild);
        SHSceneMode.SHSceneModeCreateReq sceneModeCreateReq = sceneModeCreateReqBuild.build();

        int sid = 15;
        int cid = 3845;

        imSocketManager.sendRequest(sceneModeCreateReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request create scene mode success," + response);
                    // Same decode-then-delegate pattern as the list request; a decode error
                    // becomes CREATE_SCENE_MODE_FAIL.
                    SHSceneMode.SHSceneModeCreateRsp sceneModeCreateRsp = SHSceneMode.SHSceneModeCreateRsp.parseFrom((CodedInputStream) response);
                    onRepCreateSceneMode(sceneModeCreateRsp);
                } catch (IOException e) {
                    triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                    MyLog.e(TAG, "request create scene mode failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request create scene mode onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request create scene mode onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
            }
        });
    }


    /**
     * Deletes one scene mode by id; the OK event carries the id returned in the server reply, not
     * this argument.
     */
    public void reqDeleteSceneMode(final long userId, long sceneModeId) {
        MyLog.d(TAG, "reqDeleteSceneMode#userId:" + userId);

        SHSceneMode.SHSceneModeDeleteReq sceneModeDeleteReq = SHSceneMode.SHSceneModeDeleteReq.newBuilder().setUserId(userId).setSceneModeId(sceneModeId).build();
        int sid = 15;
        int cid = 3855;

        imSocketManager.sendRequest(sceneModeDeleteReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request delete scene mode success," + response);
                    SHSceneMode.SHSceneModeDeleteRsp sceneModeDeleteRsp = SHSceneMode.SHSceneModeDeleteRsp.parseFrom((CodedInputStream) response);
                    onRepDeleteSceneMode(sceneModeDeleteRsp);
                } catch (IOException e) {
                    triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                    MyLog.e(TAG, "request delete scene mode failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request delete scene mode onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request delete scene mode onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
            }
        });
    }


    /**
     * Sends the edited entity with the same SceneModeInfo fields as create; the result is
     * MODIFY_SCENE_MODE_OK or MODIFY_SCENE_MODE_FAIL, neither carrying data.
     */
    public void reqModifySceneMode(final long userId, SceneModeEntity sceneModeEntity) {
        MyLog.d(TAG, "reqModifySceneMode#userId:::" + userId);

        SHSceneMode.SHSceneModeModifyReq.Builder sceneModeModifyReqBuild = SHSceneMode.SHSceneModeModifyReq.newBuilder();
        sceneModeModifyReqBuild.setUserId(userId);

        SHBaseDefine.SceneModeInfo.Builder sceneModeInfoBuild = SHBaseDefine.SceneModeInfo.newBuilder();
        sceneModeInfoBuild.setSceneModeId(sceneModeEntity.getSceneModeId())
                .setRoomId(sceneModeEntity.getRoomId())
                .setSceneModeName(sceneModeEntity.getSceneModeName())
                .setIconName(sceneModeEntity.getIconName())
                .setHitIconName(sceneModeEntity.getHitIconName())
                .setStatus(Java2ProtoBuf.getUsedStatusType(sceneModeEntity.getStatus()))
                .setCreated(sceneModeEntity.getCreated());

        List<SceneModeGroupEntity> groupEntityList = sceneModeEntity.getGroupInfoList();
        // A null group list is skipped; otherwise each group's start and end time are only written
        // to the log.
        if (groupEntityList != null)
        for (SceneModeGroupEntity groupEntity : groupEntityList) {
            MyLog.d(TAG, "groupEntity.getStartTime() == " + groupEntity.getStartTime() + "   groupEntity.getEndTime() = " + groupEntity.getEndTime());
        }

        sceneModeModifyReqBuild.setSceneModeInfo(sceneModeInfoBuild);
        SHSceneMode.SHSceneModeModifyReq sceneModeModifyReq = sceneModeModifyReqBuild.build();
        int sid = 15;
        int cid = 3847;


        imSocketManager.sendRequest(sceneModeModifyReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request modify scene mode success, " + response);
                    SHSceneMode.SHSceneModeModifyRsp sceneModeModifyRsp = SHSceneMode.SHSceneModeModifyRsp.parseFrom((CodedInputStream) response);
                    onRepMofifySceneMode(sceneModeModifyRsp);
                } catch (IOException e) {
                    triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                    MyLog.e(TAG, "request modify scene mode failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request modify scene mode onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request modify scene mode onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
            }
        });
    }

    public void reqModifySceneModeGroup(long userId, int memberChangeType, long scemeModeId, List<SceneModeGroupEntity> groupEntityList) {
    }
    //------------------------------------------------------------response from server-----------------------------------------------------

    public void onRepGetSceneModeList(SHSceneMode.SHNormalSceneModeListRsp sceneModeListRsp) {
        // Converts a list reply into a SceneEvent: a null reply or any result code other than
        // RESULT_SUCCESS gives GET_SCENE_MODE_LIST_FAIL.
        MyLog.d(TAG, "scene#onRepGetSceneModeList sceneModeListRsp: " + sceneModeListRsp);

        // parseFrom never yields null, so this branch serves callers that pass null directly.
        if (sceneModeListRsp == null) {
            MyLog.e(TAG, "scene#decode sceneModeListRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
            return;
        }

        SHBaseDefine.ResultCode code = sceneModeListRsp.getResultCode();
        MyLog.d(TAG, "scene#onRepGetSceneModeList code: " + code);

        // Example: a reply with RESULT_SUCCESS and three SceneModeInfo entries yields
        // GET_SCENE_MODE_LIST_OK with three entities. RESULT_VALIDATE_FAILED, RESULT_SEND_FAILED
        // and any other code all yield the same FAIL event and differ only in what is logged.
        switch (code) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request get scene mode list success");

                List<SHBaseDefine.SceneModeInfo> sceneModeInfoList = sceneModeListRsp.getSceneModeInfoListList();

                // Each SceneModeInfo is converted by ProtoBuf2JavaBean.getSceneModeEntity in reply
                // order; an empty reply list still produces an OK event with an empty list.
                List<SceneModeEntity> sceneModeEntityList = new ArrayList<>();
                for (SHBaseDefine.SceneModeInfo sceneModeInfo : sceneModeInfoList) {
                    sceneModeEntityList.add(ProtoBuf2JavaBean.getSceneModeEntity(sceneModeInfo));
                }

                MyLog.d(TAG, "sceneModeInfoList = " + sceneModeInfoList.size() + "      sceneModeEntityList = " + sceneModeEntityList.size());

                // This local shadows the sceneEvent field; the field itself is still updated
                // inside triggerEvent.
                SceneEvent sceneEvent = new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_OK);
                sceneEvent.setSceneModeEntityList(sceneModeEntityList);
                triggerEvent(sceneEvent);
                break;

            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request get scene mode list fail :" + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                break;

            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request get scene mode list status :" + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                break;

            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                break;
        }

    }

    public void onRepCreateSceneMode(SHSceneMode.SHSceneModeCreateRsp sceneModeCreateRsp){
        MyLog.d(TAG, "scene#onRepCreateSceneMode sceneModeCreateRsp: " + sceneModeCreateRsp);

        if(sceneModeCreateRsp == null){
            MyLog.e(TAG, "scene#decode sceneModeCreateRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
            return;
        }

        SHBaseDefine.ResultCode code = sceneModeCreateRsp.getResultCode();
        MyLog.d(TAG, "scene#onRepCreateSceneMode code: " + code);

        switch (code){
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request create scene mode success");
                SceneEvent createEvent = new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_OK);
                // The OK event carries the id the server put in its reply, so subscribers learn
                // the new scene mode's id from here.
                createEvent.setSceneModeId(sceneModeCreateRsp.getSceneModeId());
                triggerEvent(createEvent);
                break;

            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request create scene mode status :" + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                break;

            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request create scene mode fail :" + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                break;

            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                break;

        }
    }

    public void onRepDeleteSceneMode(SHSceneMode.SHSceneModeDeleteRsp sceneModeDeleteRsp){
        // Same mapping as the other handlers: null or any non-success code gives
        // DELETE_SCENE_MODE_FAIL.
        if(sceneModeDeleteRsp == null){
            MyLog.e(TAG, "scene#decode sceneModeDeleteRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
            return;
        }

        SHBaseDefine.ResultCode code = sceneModeDeleteRsp.getResultCode();
        MyLog.d(TAG, "scene#sceneModeDeleteRsp code: " + code);

        switch (code){
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request delete scene mode success");

                // The id comes from the reply, so subscribers learn which scene mode the server
                // reports as removed.
                long sceneModeId = sceneModeDeleteRsp.getSceneModeId();
                MyLog.d(TAG, "sceneModeId = " + sceneModeId);
                SceneEvent sceneEvent = new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_OK);
                sceneEvent.setSceneModeId(sceneModeId);
                triggerEvent(sceneEvent);
                break;

            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request delete scene mode fail : " + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                break;

            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request delete scene mode status : " + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                break;

            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                break;
        }


    }

    /**
     * Success yields a bare MODIFY_SCENE_MODE_OK with no id or entity attached; every other case
     * yields MODIFY_SCENE_MODE_FAIL.
     */
    public void onRepMofifySceneMode(SHSceneMode.SHSceneModeModifyRsp sceneModeModifyRsp){
        MyLog.d(TAG, "scene#onRepMofifySceneMode sceneModeModifyRsp: " + sceneModeModifyRsp);

        if(sceneModeModifyRsp == null){
            MyLog.e(TAG, "scene#decode sceneModeModifyRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
            return;
        }

        SHBaseDefine.ResultCode code = sceneModeModifyRsp.getResultCode();
        MyLog.d(TAG, "scene#onRepMofifySceneMode code: " + code);

        switch (code){
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request modify scene mode success");
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_OK));
                break;

            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request modify scene mode fail :" + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                break;

            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request modify scene mode status : " + code);
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                break;

            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                break;
        }

    }



    public void onNormalLoginOk() {
    }

    public void onLocalLoginOk() {
    }

    public void onLocalNetOk() {
    }
}
