package com.velrelin.yuwei.sh;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.DB.sp.SystemConfigSp;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AppStartActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.LoginActivity;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHLogin;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.shservice.service.SHService;
import com.velrelin.yuwei.stub.MsgServerStandIn;
import com.velrelin.yuwei.util.MD5Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test side of the smart-home area: the message-server stand-in on 127.0.0.1, the app started
 * against it, and a second bare client.
 */
final class Sh {
    static final String PHONE = "13800000001";
    static final String EMAIL = "alice@mail.example";
    static final String PASSWORD = "secret1";
    static final String NAME = "Alice";

    /** The running SHService. */
    static SHService service;

    private Sh() {
    }

    /** The stand-in with one account, and the app's LOGINSERVER pointed at it. */
    static MsgServerStandIn server() throws IOException {
        MsgServerStandIn server = new MsgServerStandIn().start(0, 0);
        server.addUser(PHONE, EMAIL, PASSWORD, NAME);
        SystemConfigSp.instance().init(AppHost.app());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, server.getLoginServerUrl());
        return server;
    }

    /** Runs SHService as the splash does, for tests that open a screen directly. */
    static void startService() {
        service = AppHost.shService();
        AppHost.app().startService(new Intent(AppHost.app(), SHService.class));
        AppHost.pump(100);
    }

    /** The app from its start: splash, then the main screen. */
    static MyMainActivity splashToMain() {
        service = AppHost.shService();
        AppStartActivity splash = AppHost.open(AppStartActivity.class);
        GlobalConsts.initIP("127.0.0.1");
        waitFor("main screen started", splash::isFinishing);
        return (MyMainActivity) AppHost.openNext(splash);
    }

    /** Signs in through the login screen and comes back. */
    static void login(String name, String password) {
        LoginActivity login = AppHost.open(LoginActivity.class);
        AppHost.pump(100);
        ((EditText) login.findViewById(R.id.edt_login_phone)).setText(name);
        ((EditText) login.findViewById(R.id.edt_login_psd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("signed in", () -> login.isFinishing());
    }

    static boolean signedIn() {
        return SHSocketManager.instance().isSocketConnect() && SHLoginManager.instance().getLoginInfo() != null;
    }

    /** Lets app time pass (at most 10 s) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        assertTrue("waited in vain: " + what, AppHost.pumpUntil(condition, 10000));
    }

    static void end(MsgServerStandIn server) {
        AppHost.closeAll();
        server.stop();
    }

    /** A second client of the same server: signs in, and returns its open link. */
    static Socket otherClientLogin(MsgServerStandIn server, String name, String password) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getTcpPort());
        byte[] body = SHLogin.SHLoginReq.newBuilder().setUserName(name).setPassword(MD5Util.string2MD5(password))
                .setOnlineStatus(SHBaseDefine.UserStatType.USER_STATUS_ONLINE)
                .setClientType(SHBaseDefine.ClientType.CLIENT_TYPE_IOS).build().toByteArray();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(16 + body.length);
        out.writeShort(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(259);
        out.writeShort(1);
        out.writeShort(0);
        out.write(body);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[in.readInt() - 4];
        in.readFully(reply);
        SHLogin.SHLoginRes res = SHLogin.SHLoginRes.parseFrom(java.util.Arrays.copyOfRange(reply, 12, reply.length));
        assertTrue(res.getResultCode() == SHBaseDefine.ResultType.REFUSE_REASON_NONE);
        return socket;
    }

    static Activity next(Activity from) {
        AppHost.pump(50);
        return AppHost.openNext(from);
    }
}
