/*
 * Sends verification-code requests to the server through the shared socket manager and turns each
 * outcome into an OtherEvent posted on the default EventBus. Each req method first posts an
 * in-progress event, builds a protobuf request, and sends it with a fixed service id and command
 * id. The listener parses the reply and hands it to the matching rsp method, while send failures,
 * timeouts and parse errors post the FAIL event directly. The rsp methods map the server result
 * code to an OK or FAIL event, and code fetching also has a has-registered outcome. Callers learn
 * outcomes only through these sticky events, never through return values.
 */
package com.velrelin.yuwei.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHOther;
import com.velrelin.yuwei.protobuf.helper.Java2ProtoBuf;
import com.velrelin.yuwei.shservice.callback.Packetlistener;
import com.velrelin.yuwei.shservice.event.OtherEvent;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SHOtherManager extends SHManager {
    private static final String TAG = SHOtherManager.class.getSimpleName();

    /**
     * Eagerly created singleton returned by instance(); callers of instance() share its socket
     * manager and last-event field.
     */
    private static SHOtherManager inst = new SHOtherManager();

    public static SHOtherManager instance() {
        return inst;
    }

    SHSocketManager imSocketManager = SHSocketManager.instance();


    public SHOtherManager() {
        MyLog.d(TAG, "creating SHUserManager");
    }

    /**
     * Holds the last event passed to triggerEvent; it starts as NONE, and reset() puts it back to
     * NONE without posting anything.
     */
    private OtherEvent otherEvent = new OtherEvent(OtherEvent.Event.NONE);

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        otherEvent = new OtherEvent(OtherEvent.Event.NONE);
    }


    /**
     * Records the event and posts it sticky, so EventBus keeps it as the latest event of its class
     * and delivers it to subscribers that register afterwards; a later event of the same class
     * replaces it.
     */
    public void triggerEvent(OtherEvent event) {
        otherEvent = event;
        EventBus.getDefault().postSticky(event);
    }

    /*验证码请求*/
    public void reqGetVerifyCode(long userId, int verifyCodeTemplet, int verifyCodeType, String regionCode, String telephone, String email) {
        MyLog.d(TAG, "telephone = " + telephone + "  email = " + email + "   userId = " + userId);
        // The in-progress event is posted before sending, so subscribers see GET_VERIFY_CODE_ING
        // before any OK, HAS_REGISTER or FAIL event from the listener.
        triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_ING));
        // 请求验证码消息
        SHOther.SHGetVerifyCodeReq verifyCodeReq = SHOther.SHGetVerifyCodeReq.newBuilder()
                .setUserId(userId)
                .setVerifyCodeTemplet(Java2ProtoBuf.getVerifyCodeTemplet(verifyCodeTemplet))
                .setVerifyCodeType(Java2ProtoBuf.getVerifyCodeType(verifyCodeType))
                .setRegionCode(regionCode)
                .setTelephone(telephone)
                .setEmail(email)
                .build();
        // other service, get verify code command
        int sid = 7;
        int cid = 1813;

        // A parsed reply goes through rspGetVerifyCode; a send failure or a timeout posts
        // GET_VERIFY_CODE_FAIL directly, so every listener path ends in a result event.
        imSocketManager.sendRequest(verifyCodeReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request verifyCode success," + response);
                    // The response is cast to CodedInputStream and parsed as the reply message; a
                    // malformed body throws IOException, which becomes GET_VERIFY_CODE_FAIL.
                    SHOther.SHGetVerifyCodeRsp verifyCodeRsp = SHOther.SHGetVerifyCodeRsp.parseFrom((CodedInputStream) response);
                    rspGetVerifyCode(verifyCodeRsp);
                } catch (IOException e) {
                    triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                    MyLog.e(TAG, "request verifyCode failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request get verifyCode onFailed ");
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request get verifyCode onTimeout ");
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
            }
        });
    }

    /*是否验证码请求*/
    public void reqVerifyCodeIsValid(long userId, int verifyCodeType, String regionCode, String telephone, String email, String verifyCode) {
        MyLog.d(TAG, "telephone = " + telephone + "  email = " + email + "   userId = " + userId);
        // Same flow as reqGetVerifyCode, but with command 1815 and no template field;
        // IS_VERIFY_CODE_ING is posted before sending, so it precedes any result event.
        triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_ING));
        // 请求验证码消息
        SHOther.SHVerifyCodeIsValidReq isValidReq = SHOther.SHVerifyCodeIsValidReq.newBuilder()
                .setUserId(userId)
                .setVerifyCodeType(Java2ProtoBuf.getVerifyCodeType(verifyCodeType))
                .setRegionCode(regionCode)
                .setTelephone(telephone)
                .setEmail(email)
                .setVerifyCode(verifyCode)
                .build();
        // other service, verify code validation command
        int sid = 7;
        int cid = 1815;

        // Parse errors, failures and timeouts all post IS_VERIFY_CODE_FAIL; only a parsed reply
        // reaches rspVerifyCodeIsValid, which chooses between OK and FAIL.
        imSocketManager.sendRequest(isValidReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request is verifyCode success," + response);
                    SHOther.SHVerifyCodeIsValidRsp isValidRsp = SHOther.SHVerifyCodeIsValidRsp.parseFrom((CodedInputStream) response);
                    rspVerifyCodeIsValid(isValidRsp);
                } catch (IOException e) {
                    triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                    MyLog.e(TAG, "request is verifyCode failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request is verifyCode onFailed ");
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request is verifyCode onTimeout ");
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
            }
        });
    }

    /* 请求获取验证码 解析 */
    public void rspGetVerifyCode(SHOther.SHGetVerifyCodeRsp verifyCodeRsp) {
        MyLog.d(TAG, "rspGetVerifyCode : " + verifyCodeRsp);
        // A null reply is handled like a failed request: GET_VERIFY_CODE_FAIL is posted and the
        // result code is never read.
        if (verifyCodeRsp == null) {
            MyLog.e(TAG, "rspGetVerifyCode failed");
            triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
            return;
        }
        SHBaseDefine.ResultCode code = verifyCodeRsp.getResultCode();
        MyLog.d(TAG, "rspGetVerifyCode code: " + code);
        // Only RESULT_SUCCESS gives GET_VERIFY_CODE_OK, and only RESULT_USER_HAS_REGISTERED gives
        // GET_VERIFY_CODE_HAS_REGISTER; RESULT_VALIDATE_FAILED, RESULT_SEND_FAILED and any other
        // code all post GET_VERIFY_CODE_FAIL and differ only in what is logged.
        switch (code) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request verifyCode success");
                // The email and telephone from the reply are only logged; the OK event is built
                // from the event kind alone.
                String email = verifyCodeRsp.getEmail();
                String phone = verifyCodeRsp.getTelephone();
                MyLog.d(TAG, "verifyCode ok, email = " + email + "      phone = " + phone);
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_OK));
                break;
            case RESULT_USER_HAS_REGISTERED:
                MyLog.e(TAG, "request get verifyCode has register >>>>>>>>>>>>>>>>>>> " + code);
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_HAS_REGISTER));
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request get verifyCode fail :" + code);
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request get verifyCode status :" + code);
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                break;
            default:
                triggerEvent(new OtherEvent(OtherEvent.Event.GET_VERIFY_CODE_FAIL));
                break;
        }
    }

    /* 请求验证 验证码 解析 */
    public void rspVerifyCodeIsValid(SHOther.SHVerifyCodeIsValidRsp isValidRsp) {
        MyLog.d(TAG, "rspVerifyCodeIsValid : " + isValidRsp);
        if (isValidRsp == null) {
            MyLog.e(TAG, "rspVerifyCodeIsValid failed");
            triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
            return;
        }
        SHBaseDefine.ResultCode code = isValidRsp.getResultCode();
        MyLog.d(TAG, "rspVerifyCodeIsValid code: " + code);
        // There is no has-registered case here, so RESULT_USER_HAS_REGISTERED falls to default and
        // posts IS_VERIFY_CODE_FAIL; only RESULT_SUCCESS gives IS_VERIFY_CODE_OK.
        switch (code) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request is verifyCode success");
                String email = isValidRsp.getEmail();
                String phone = isValidRsp.getTelephone();
                MyLog.d(TAG, "verifyCode ok, email = " + email + "      phone = " + phone);
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_OK));
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request is verifyCode fail :" + code);
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request is verifyCode status :" + code);
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                break;
            default:
                triggerEvent(new OtherEvent(OtherEvent.Event.IS_VERIFY_CODE_FAIL));
                break;
        }
    }

    /**
     * These login and network callbacks do nothing, and none of this manager's state depends on
     * them.
     */
    public void onNormalLoginOk() {
    }

    public void onLocalLoginOk() {
    }

    public void onLocalNetOk() {
    }

}
