/*
 * Handles user registration: reqUserRegister posts REGISTER_ING, sends the request through the
 * shared SHSocketManager, and its Packetlistener parses the reply and passes it to rspRegister,
 * which maps the result code to a UserEvent. All outcomes reach subscribers only as sticky
 * EventBus posts through triggerEvent, so the latest UserEvent is delivered to subscribers that
 * register later.
 */
package com.velrelin.yuwei.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHUser;
import com.velrelin.yuwei.protobuf.helper.Java2ProtoBuf;
import com.velrelin.yuwei.shservice.callback.Packetlistener;
import com.velrelin.yuwei.shservice.event.UserEvent;
import com.velrelin.yuwei.util.MD5Util;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SHUserManager extends SHManager {
    private static final String TAG = SHUserManager.class.getSimpleName();
    private static SHUserManager inst = new SHUserManager();

    public static SHUserManager instance() {
        return inst;
    }

    SHSocketManager imSocketManager = SHSocketManager.instance();
    private UserEvent userEvent = new UserEvent(UserEvent.Event.NONE);

    public SHUserManager() {
        MyLog.d(TAG, "creating SHUserManager");
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        userEvent = new UserEvent(UserEvent.Event.NONE);
    }

    /**
     * Keeps the latest event in userEvent and posts it sticky; reset sets the field back to NONE
     * but does not remove the posted event from EventBus.
     */
    public void triggerEvent(UserEvent event) {
        userEvent = event;
        //  posing to who care about this event
        EventBus.getDefault().postSticky(event);
    }

    public void reqUserRegister(long userId, int registerType,
                                String regionCode, String telephone, String email,
                                String password, String verifyCode) {
        // The request carries the result of MD5Util.string2MD5, not the password as entered.
        String desPwd = MD5Util.string2MD5(password);
        MyLog.d(TAG, "telephone = " + telephone + "  email = " + email + "   userId = " + userId);

        // Posted before sending, so subscribers see REGISTER_ING ahead of any outcome event.
        triggerEvent(new UserEvent(UserEvent.Event.REGISTER_ING));

        // registerType is mapped through Java2ProtoBuf.getVerifyCodeType; sid 2 and cid 513 go
        // with this message to sendRequest.
        SHUser.SHUserRegisterReq registerReq = SHUser.SHUserRegisterReq.newBuilder()
                .setUserId(userId)
                 .setVerifyCodeType(Java2ProtoBuf.getVerifyCodeType(registerType))
                .setRegionCode(regionCode)
                .setTelephone(telephone)
                .setEmail(email)
                .setPassword(desPwd)
                .setVerifyCode(verifyCode)
                .build();

        int sid = 2;
        int cid = 513;
        
        imSocketManager.sendRequest(registerReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try{
                    MyLog.d(TAG, "request register success,"+ response);
                     // Only an IOException from parsing becomes REGISTER_FAIL here; onFailed and
                     // onTimeout post REGISTER_FAIL as well.
                     SHUser.SHUserRegisterRsp registerRsp = SHUser.SHUserRegisterRsp.parseFrom((CodedInputStream) response);
                    rspRegister(registerRsp);

                }catch (IOException e){
                    triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
                    MyLog.e(TAG,"request register failed,cause by "+e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request register onFailed ");
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request register onTimeout ");
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
            }
        });

    }

    public void rspRegister(SHUser.SHUserRegisterRsp registerRsp) {
        MyLog.d(TAG, "rspRegister : "+registerRsp);
        // parseFrom does not return null, so this branch covers callers passing null directly.
        if (registerRsp == null) {
            MyLog.e(TAG, "rspRegister failed");
            triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
            return;
        }

        SHBaseDefine.ResultCode code = registerRsp.getResultCode();
        MyLog.d(TAG, "registerRsp code: " + code);
        // Two codes get dedicated events: RESULT_USER_HAS_REGISTERED gives REGISTER_HAS_REGISTER
        // and RESULT_VERIFY_CODE_EXPIRED gives REGISTER_VERIFY_CODE_EXPIRED. Validation failure,
        // send failure and any other code all give REGISTER_FAIL.
        switch (code) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request register success");
                // Email and telephone from the reply are only logged; REGISTER_OK carries no data.
                String email = registerRsp.getEmail();
                String phone = registerRsp.getTelephone();
                MyLog.d(TAG, "register ok, email = " + email + "  phone = " + phone);
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_OK));
                break;

            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request register fail :"+code);
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
                break;

            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request register status :"+code);
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
                break;

            case RESULT_USER_HAS_REGISTERED:
                MyLog.d(TAG, "request register 用户、手机号、邮箱已被注册过");
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_HAS_REGISTER));
                break;

            case RESULT_VERIFY_CODE_EXPIRED:
                MyLog.d(TAG, "request register 验证码已过期");
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_VERIFY_CODE_EXPIRED));
                break;

            default:
                triggerEvent(new UserEvent(UserEvent.Event.REGISTER_FAIL));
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
