/*
 * Keeps one account's login state and runs login and logout against the message server through the
 * shared socket manager, posting each step as a sticky LoginEvent. Each login stores the
 * credentials, sets loginOnConnect and asks for server addresses. onMsgServerConnected then sends
 * the login request, and onRepMsgServerLogin turns the reply into onLoginOk or a failure event.
 * Logging in from a stored identity can first report a local success from the database cache.
 * triggerEvent keeps loginStatus matched to the last event, and reset clears everything when the
 * account changes.
 */
package com.velrelin.yuwei.shservice.manager;

import android.text.TextUtils;

import com.google.protobuf.CodedInputStream;
import com.velrelin.yuwei.DB.DBInterface;
import com.velrelin.yuwei.DB.entity.UserEntity;
import com.velrelin.yuwei.DB.sp.LoginSp;
import com.velrelin.yuwei.application.CustomApplication;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHLogin;
import com.velrelin.yuwei.protobuf.helper.ProtoBuf2JavaBean;
import com.velrelin.yuwei.shservice.callback.Packetlistener;
import com.velrelin.yuwei.shservice.event.LoginEvent;
import com.velrelin.yuwei.util.MD5Util;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * @description 不依赖于ui的实体，上下文的等信息使用ctx来获取
 */
public class SHLoginManager extends SHManager {
    private final static String TAG = "SHLoginManager";
    private static SHLoginManager inst = new SHLoginManager();
    SHSocketManager imSocketManager = SHSocketManager.instance();
    /**
     * 登陆状态机
     */
    private LoginEvent loginStatus = LoginEvent.NONE;
    /**
     * 登陆失效标示，不能够在登陆了
     */
    private boolean isKickout = false;
    /**
     * 状态标识
     */
    private boolean isPcOnline = false;
    /**
     * Set by a server or cached login; cleared by logOut, by relogin without credentials and by
     * reset.
     */
    private boolean everLogined = false;

    /**
     * Profile of the logged-in user, taken from the database cache or converted from the server
     * reply.
     */
    private UserEntity loginInfo;
    /**
     * 本地loginIdentity验证
     */
    private boolean identityChanged = false;

    /**
     * Decides whether onLoginOk posts LOCAL_LOGIN_MSG_SERVICE (already true) or LOGIN_OK (false,
     * after which it is set).
     */
    private boolean isLocalLogin = false;
    /**
     * 连接成功后发送登录请求
     */
    private boolean loginOnConnect = false;

    /*======SpLoginIdentity的相关的字段================*/
    private long loginId;
    private String loginPwd;
    private String loginUserName;

    public static SHLoginManager instance() {
        return inst;
    }

    public SHLoginManager() {
        MyLog.d(TAG, "login#creating SHLoginManager");
    }

    @Override
    public void doOnStart() {

    }

    /**
     * 账号切换的时候要清空的状态
     */
    @Override
    public void reset() {
        // loginId goes back to -1, so getLoginId reports no account until the next login sets it.
        loginUserName = null;
        loginPwd = null;
        loginId = -1;
        loginInfo = null;
        identityChanged = false;
        isKickout = false;
        isPcOnline = false;
        everLogined = false;
        loginStatus = LoginEvent.NONE;
        isLocalLogin = false;
        loginOnConnect = false;
    }

    /**
     * loginStatus is set before posting, so getLoginStatus already matches the event when sticky
     * subscribers receive it.
     */
    public void triggerEvent(LoginEvent event) {
        loginStatus = event;
        EventBus.getDefault().postSticky(event);
    }


    public void logOut() {
        //不能在进行自动重连了
        MyLog.d(TAG, "login#logOut");
        MyLog.d(TAG, "login#stop reconnecting");
        // Clearing isLocalLogin makes the next onLoginOk post LOGIN_OK again instead of
        // LOCAL_LOGIN_MSG_SERVICE.
        everLogined = false;
        isLocalLogin = false;
        reqLoginOut();
    }

    private void reqLoginOut() {
        SHLogin.SHLogoutReq imLogoutReq = SHLogin.SHLogoutReq.newBuilder().build();
        int sid = 1;
        int cid = 261;
        // Sent without a listener; the finally block runs whether or not sending throws, so the
        // stored password is always cleared and LOGIN_OUT is always posted.
        try {
            imSocketManager.sendRequest(imLogoutReq, sid, cid);
        } catch (Exception e) {
            MyLog.e(TAG, "#reqLoginOut#sendRequest error,cause by" + e.toString());
        } finally {
            // The user name and id are kept but the password is stored as null, so login(String,
            // String) can no longer match the stored identity and takes the full server path.
            LoginSp.instance().setLoginInfo(loginUserName, null, loginId);
            MyLog.d(TAG, "login#send logout finish message");
            triggerEvent(LoginEvent.LOGIN_OUT);
        }
    }

    public void onRepLoginOut(SHLogin.SHLogoutRsp imLogoutRsp) {
        imLogoutRsp.getResultCode();
        MyLog.d(TAG, "login#send logout finish message");
    }

    public void relogin() {
        // Relogin needs both remembered credentials; without them it posts LOGIN_AUTH_FAILED and
        // does not reconnect.
        if (TextUtils.isEmpty(loginUserName) || TextUtils.isEmpty(loginPwd)) {
            MyLog.d(TAG, "reconnect#login#userName or loginPwd is null!!");
            everLogined = false;
            triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
        } else {
            MyLog.d(TAG, "reconnect#login#relogin");
            loginOnConnect = true;
            imSocketManager.reqMsgServerAddrs();
        }
    }

    /**
     * Logs in from a saved identity: it opens the per-user database for the identity's login id
     * and, if a cached user row exists, posts LOCAL_LOGIN_SUCCESS at once before contacting the
     * server.
     */
    public void login(LoginSp.SpLoginIdentity identity) {
        if (identity == null) {
            triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
            return;
        }
        loginUserName = identity.getLoginName();
        loginPwd = identity.getPwd();
        // These credentials come from storage already, so onLoginOk does not need to save them
        // again.
        identityChanged = false;

        long mLoginId = identity.getLoginId();
        //初始化db
        DBInterface.instance().initDbHelp(ctx, mLoginId);
        //读取数据库缓存
        UserEntity loginEntity = DBInterface.instance().getByLoginId(mLoginId);

        if (loginEntity != null){
            this.loginInfo = loginEntity;
            // loginId comes from the cached row's peer id, not from the identity.
            this.loginId = loginEntity.getPeerId();
            isLocalLogin = true;
            everLogined = true;
            triggerEvent(LoginEvent.LOCAL_LOGIN_SUCCESS);
        }
        //触发自动登录
        loginOnConnect = true;
        // The server login runs whether or not the cache had a row; the request goes out once
        // onMsgServerConnected sees loginOnConnect.
        imSocketManager.reqMsgServerAddrs();
    }


    public void login(String userName, final String password) {
        MyLog.d(TAG, "login#login -> userName: " + userName);
        LoginSp.SpLoginIdentity identity = LoginSp.instance().getLoginIdentity();
        if (identity != null && !TextUtils.isEmpty(identity.getPwd())) {
            MyLog.d(TAG, "login#login -> userName: " + userName);

            // The saved identity is reused only if both name and password match exactly; for
            // example, the same name with a new password falls through and is saved after the
            // server accepts it.
            if (identity.getPwd().equals(password) && identity.getLoginName().equals(userName)) {
                MyLog.d(TAG, "login#login -> userName:: " + userName);
                login(identity);
                return;
            }

        }

        MyLog.d(TAG, "login#login -> userName:> " + userName);
        loginUserName = userName;
        loginPwd = password;
        // Marks the credentials as new so that onLoginOk saves them once the server accepts them.
        identityChanged = true;
        loginOnConnect = true;
        imSocketManager.reqMsgServerAddrs();


    }

    /**
     * Called on each connection; if no login is pending it does nothing.
     */
    public void onMsgServerConnected() {
        if (loginOnConnect) {
            reqLoginMsgServer();
        }
    }

    public void reqLoginMsgServer() {
        // The flag is cleared first, so a later connection sends no second login unless login or
        // relogin sets it again.
        loginOnConnect = false;
        triggerEvent(LoginEvent.LOGINING);
        // The server receives the MD5 digest of the password from MD5Util, not the plain text.
        String desPwd = MD5Util.string2MD5(loginPwd);
        MyLog.d(TAG, "reqLoginMsgServer loginUserName:: " + loginUserName);
        SHLogin.SHLoginReq imLoginReq = SHLogin.SHLoginReq.newBuilder().setUserName(loginUserName).setPassword(desPwd)
                .setOnlineStatus(SHBaseDefine.UserStatType.USER_STATUS_ONLINE)
                .setClientType(SHBaseDefine.ClientType.CLIENT_TYPE_ANDROID).setClientVersion("1.0.0").build();
        int sid = 1;
        int cid = 259;

        imSocketManager.sendRequest(imLoginReq, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "login success, " + response);
                    // A parse error, a send failure or a timeout all become LOGIN_INNER_FAILED;
                    // only a decoded reply reaches onRepMsgServerLogin.
                    SHLogin.SHLoginRes imLoginRes = SHLogin.SHLoginRes.parseFrom((CodedInputStream) response);
                    onRepMsgServerLogin(imLoginRes);
                } catch (IOException e) {
                    triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
                    MyLog.e(TAG, "login failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "login onFailed ");
                triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "login onTimeout ");
                triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
            }

        });
    }


    //请求登录MsgServer结果
    public void onRepMsgServerLogin(SHLogin.SHLoginRes loginRes) {

        MyLog.d(TAG, "login#onRepMsgServerLogin loginRes: " + loginRes);
        if (loginRes == null) {
            MyLog.e(TAG, "login#decode LoginResponse failed");
            triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
            return;
        }
        SHBaseDefine.ResultType code = loginRes.getResultCode();
        MyLog.d(TAG, "login#onRepMsgServerLogin code: " + code);
        // REFUSE_REASON_NONE means accepted, and loginId and loginInfo are filled from the reply's
        // user info. A database validation refusal is an auth failure; any other code is an inner
        // failure.
        switch (code) {
            case REFUSE_REASON_NONE:
                // 仅仅是一个占位符
                loginRes.getOnlineStatus();
                SHBaseDefine.UserInfo userInfo = loginRes.getUserInfo();
                loginId = userInfo.getUserId();

                loginInfo = ProtoBuf2JavaBean.getUserEntity(userInfo);
                onLoginOk();
                break;
            case REFUSE_REASON_DB_VALIDATE_FAILED:
                MyLog.e(TAG, "login#login msg server failed, result: " + code);
                triggerEvent(LoginEvent.LOGIN_AUTH_FAILED);
                break;
            default:
                MyLog.e(TAG, "login#login msg server inner failed, result: " + code);
                triggerEvent(LoginEvent.LOGIN_INNER_FAILED);
                break;
        }
    }

    // login 成功
    public void onLoginOk() {
        MyLog.d(TAG, "login#onLoginOk");
        everLogined = true;
        isKickout = false;
        MyLog.d(TAG, "onLoginOk isLocalLogin = " + isLocalLogin);
        // For example, login(identity) with a cached row has set isLocalLogin, so the server reply
        // here posts LOCAL_LOGIN_MSG_SERVICE; a fresh login(user, pwd) posts LOGIN_OK and sets the
        // flag for later relogins.
        if (isLocalLogin) {
            triggerEvent(LoginEvent.LOCAL_LOGIN_MSG_SERVICE);
        } else {
            isLocalLogin = true;
            triggerEvent(LoginEvent.LOGIN_OK);
        }
        // 正常流程的一些设置
        if (identityChanged) {
            LoginSp.instance().setLoginInfo(loginUserName, loginPwd, loginId);
            identityChanged = false;
        }
    }

    private void reqDeviceToken() {
    }


    /**
     * 被踢需要尽快吧推送通道关掉，不受到新的包
     */
    public void onKickout(SHLogin.SHKickUser imKickUser) {
        MyLog.d(TAG, "login#onKickout-");
        imKickUser.getUserId();
        imKickUser.getKickReason();
        // It stays true after logOut, which does not touch it, until onLoginOk or reset clears it.
        isKickout = true;
        // reset 状态 防止发送心跳
        imSocketManager.onMsgServerDisconn();
        // reset 业务状态
        SHLoginManager.instance().logOut();
        isKickout = true;
        // trigger 事件
        ((CustomApplication) ctx.getApplicationContext()).onKickout();

    }

    /**
     * -----------------------------------------------
     * getter setter的设置
     */

    public long getLoginId() {
        return loginId;
    }


    public void setLoginId(long loginId) {

        MyLog.d(TAG, "login#setLoginId -> loginId:" + loginId);
        this.loginId = loginId;
    }

    public boolean isEverLogined() {
        return everLogined;
    }

    public void setEverLogined(boolean everLogined) {

        this.everLogined = everLogined;
    }

    public UserEntity getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(UserEntity loginInfo) {
        this.loginInfo = loginInfo;
    }

    public LoginEvent getLoginStatus() {
        return loginStatus;
    }


    public boolean isKickout() {
        return isKickout;
    }

    public void setKickout(boolean isKickout) {
        this.isKickout = isKickout;
    }

    public boolean isPcOnline() {
        return isPcOnline;
    }

    public void setPcOnline(boolean isPcOnline) {
        this.isPcOnline = isPcOnline;
    }
}
