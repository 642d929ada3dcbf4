/*
 * STAND-IN of the smart-home message server (not the real server): a small program that lets the
 * app's account, device and scene code run on this machine, from its own in-memory state.
 *
 * HTTP (LOGINSERVER address, any path): GET answers {"code":0,"ip":"127.0.0.1","port":TCP port}.
 *
 * TCP, framed packets: a 16-byte big-endian header, then the protobuf body (src/main/proto):
 *   int32 length (whole packet) | int16 version | int16 flag | int16 service id | int16 command id
 *   | int16 seq_num | int16 reserved
 * A reply has command id = request's + 1 and the request's seq_num; pushes carry seq_num 0.
 *   1/259 login (phone or e-mail + MD5 password; a second login of one user kicks the older session
 *         with push 1/263), 1/261 logout -> 1/262
 *   2/513 register (needs the code of 7/1813; existing account, wrong code, expired code refused)
 *   7/1813 get verify code (6 digits, printed to stdout, valid 10 minutes), 7/1815 check it
 *   10/2587 gateway MAC of a room, 11/2817 device list of a room, 11/2849 switch devices (pushes
 *   12/3073 SHDeviceMsgData to the room's other sessions, acked with 12/3074), 11/2873 suit mount, 15/3841 scene list,
 *   15/3845 create, 15/3847 modify, 15/3855 delete. Unknown commands (heartbeat 7/1793) and
 *   acks get no answer. Requests other than login/register/verify codes need a signed-in session.
 * Users are put in room 1 (the room the app asks for).
 *
 * Start: java com.velrelin.yuwei.stub.MsgServerStandIn [httpPort [tcpPort]] (defaults 9880, 9881; 0 = any
 * free port) or startDemo(httpPort, tcpPort), which also put two power strips (three sockets) into
 * room 1; or new MsgServerStandIn().start(0, 0) / stop() from tests. Everything listens on 127.0.0.1.
 */
package com.velrelin.yuwei.stub;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velrelin.yuwei.protobuf.SHBaseDefine;
import com.velrelin.yuwei.protobuf.SHBaseDefine.ResultCode;
import com.velrelin.yuwei.protobuf.SHDevice;
import com.velrelin.yuwei.protobuf.SHDeviceMessage;
import com.velrelin.yuwei.protobuf.SHGateway;
import com.velrelin.yuwei.protobuf.SHLogin;
import com.velrelin.yuwei.protobuf.SHOther;
import com.velrelin.yuwei.protobuf.SHSceneMode;
import com.velrelin.yuwei.protobuf.SHUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * All shared state (users, codes, devices, scenes, sessions, the one nextId counter that numbers
 * users, devices, scenes and pushed history ids) is guarded by the server instance's monitor. Each
 * accepted socket gets a daemon Session thread that reads a header and body, then calls handle
 * under that monitor unless the command id is ignored. Replies go back with the request's seq and
 * command id plus one. handle answers login, logout, verify-code and register requests first, then
 * answers any other known command with refuse while the session is not signed in. Device switches,
 * from the app or from switchDevice, call pushDeviceState. It sends a frame to each signed-in
 * session except the requester, and only for devices in room 1. Session.send is synchronized per
 * session, so a reply and a push never interleave on one socket.
 */
public class MsgServerStandIn {
    public static final long ROOM_ID = 1;
    private static final int HEADER_LENGTH = 16;

    private final Random random = new Random();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, VerifyCode> verifyCodes = new HashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, SHBaseDefine.SceneModeInfo> scenes = new LinkedHashMap<>();
    private final Map<Long, String> gatewayMacs = new HashMap<>();
    private final Map<Long, Set<String>> suitMacs = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Set<Integer> ignoredCommands = new HashSet<>();
    private final List<Long> ackedHistoryIds = new ArrayList<>();
    private long nextId = 1000;
    private long verifyCodeLifetime = 10 * 60 * 1000;

    private HttpServer httpServer;
    private ServerSocket serverSocket;

    private static class User {
        long id;
        String phone;
        String email;
        String passwordMd5;
        String name;
    }

    private static class VerifyCode {
        String code;
        long madeAt;
    }

    private static class Device {
        long id;
        long roomId;
        String mac;
        String name;
        boolean on;
    }

    private class Session implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        User user;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    in.readShort(); // version
                    in.readShort(); // flag
                    int sid = in.readShort();
                    int cid = in.readShort();
                    short seq = in.readShort();
                    in.readShort(); // reserved
                    byte[] body = new byte[length - HEADER_LENGTH];
                    in.readFully(body);
                    MessageLite reply;
                    synchronized (MsgServerStandIn.this) {
                        reply = ignoredCommands.contains(cid) ? null : handle(this, cid, CodedInputStream.newInstance(body));
                    }
                    if (reply != null) {
                        send(sid, cid + 1, seq, reply);
                    }
                }
            } catch (IOException e) {
                // peer closed or dropped
            } finally {
                close();
            }
        }

        synchronized void send(int sid, int cid, short seq, MessageLite message) {
            byte[] body = message.toByteArray();
            try {
                out.writeInt(HEADER_LENGTH + body.length);
                out.writeShort(6);
                out.writeShort(0);
                out.writeShort(sid);
                out.writeShort(cid);
                out.writeShort(seq);
                out.writeShort(0);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (MsgServerStandIn.this) {
                sessions.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        startDemo(args.length > 0 ? Integer.parseInt(args[0]) : 9880, args.length > 1 ? Integer.parseInt(args[1]) : 9881);
    }

    /** Starts the stand-in with two power strips (three sockets) in room 1, and prints its URL. */
    public static MsgServerStandIn startDemo(int httpPort, int tcpPort) throws IOException {
        MsgServerStandIn server = new MsgServerStandIn();
        server.addDevice(ROOM_ID, "000c43a1b2c3", "Socket 1", true);
        server.addDevice(ROOM_ID, "000c43a1b2c3", "Socket 2", false);
        server.addDevice(ROOM_ID, "000c43d4e5f6", "Socket 1", true);
        server.start(httpPort, tcpPort);
        System.out.println("message server stand-in: LOGINSERVER " + server.getLoginServerUrl());
        return server;
    }

    public synchronized MsgServerStandIn start(int httpPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(tcpPort, 50, loopback);
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Session session = new Session(listening.accept());
                        synchronized (MsgServerStandIn.this) {
                            sessions.add(session);
                        }
                        Thread t = new Thread(session, "msg-stand-in-session");
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "msg-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = ("{\"code\":0,\"ip\":\"127.0.0.1\",\"port\":" + listening.getLocalPort() + "}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream body = exchange.getResponseBody();
                body.write(answer);
                body.close();
            }
        });
        httpServer.start();
        return this;
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        dropAllConnections();
    }

    /** The URL to store as SystemConfigSp LOGINSERVER. */
    public String getLoginServerUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/msg_server";
    }

    public int getTcpPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes every client link, as a server restart would. */
    public void dropAllConnections() {
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<>(sessions);
        }
        for (Session session : all) {
            session.close();
        }
    }

    /** Requests with this command id are left unanswered. */
    public synchronized void ignoreCommand(int cid) {
        ignoredCommands.add(cid);
    }

    public synchronized void setVerifyCodeLifetime(long millis) {
        verifyCodeLifetime = millis;
    }

    public synchronized long addUser(String phone, String email, String password, String name) {
        User user = new User();
        user.id = nextId++;
        user.phone = phone;
        user.email = email;
        user.passwordMd5 = md5(password);
        user.name = name;
        users.put(user.id, user);
        return user.id;
    }

    public synchronized long addDevice(long roomId, String mac, String name, boolean on) {
        Device device = new Device();
        device.id = nextId++;
        device.roomId = roomId;
        device.mac = mac;
        device.name = name;
        device.on = on;
        devices.put(device.id, device);
        return device.id;
    }

    /** The code last sent to this phone number or e-mail address (what the SMS or mail would carry). */
    public synchronized String verifyCodeOf(String account) {
        VerifyCode code = verifyCodes.get(account);
        return code == null ? null : code.code;
    }

    public synchronized boolean isDeviceOn(long deviceId) {
        return devices.get(deviceId).on;
    }

    public synchronized String gatewayMacOf(long roomId) {
        return gatewayMacs.get(roomId);
    }

    public synchronized boolean isSuitMounted(long roomId, String mac) {
        return suitMacs.containsKey(roomId) && suitMacs.get(roomId).contains(mac);
    }

    public synchronized List<String> sceneNames(long roomId) {
        List<String> names = new ArrayList<>();
        for (SHBaseDefine.SceneModeInfo scene : scenes.values()) {
            if (scene.getRoomId() == roomId) {
                names.add(scene.getSceneModeName());
            }
        }
        return names;
    }

    /** History ids of the pushed device states that clients acknowledged (12/3074). */
    public synchronized List<Long> ackedHistoryIds() {
        return new ArrayList<>(ackedHistoryIds);
    }

    /** Switches a device as its own button would, and pushes the new state to the room's sessions. */
    public synchronized void switchDevice(long deviceId, boolean on) {
        Device device = devices.get(deviceId);
        device.on = on;
        pushDeviceState(device, null);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private User findUser(String account) {
        for (User user : users.values()) {
            if (account != null && !account.isEmpty() && (account.equals(user.phone) || account.equals(user.email))) {
                return user;
            }
        }
        return null;
    }

    private static String account(SHBaseDefine.VerifyCodeType type, String telephone, String email) {
        return type == SHBaseDefine.VerifyCodeType.VERIFY_CODE_TYPE_EMAIL ? email : telephone;
    }

    /** RESULT_SUCCESS, RESULT_VERIFY_CODE_EXPIRED or RESULT_VALIDATE_FAILED. */
    private ResultCode checkCode(String account, String code) {
        VerifyCode made = verifyCodes.get(account);
        if (made == null || !made.code.equals(code)) {
            return ResultCode.RESULT_VALIDATE_FAILED;
        }
        if (System.currentTimeMillis() - made.madeAt >= verifyCodeLifetime) {
            return ResultCode.RESULT_VERIFY_CODE_EXPIRED;
        }
        return ResultCode.RESULT_SUCCESS;
    }

    private SHBaseDefine.DeviceInfo deviceInfo(Device device) {
        SHBaseDefine.DeviceSwitchStatusType switchStatus = device.on ? SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_OPEN
                : SHBaseDefine.DeviceSwitchStatusType.DEVICE_SWITCH_STATUS_CLOSED;
        return SHBaseDefine.DeviceInfo.newBuilder().setDeviceId(device.id).setRoomId(device.roomId)
                .setDeviceType(SHBaseDefine.DeviceType.DEVICE_TYPE_SWITCH).setMac(device.mac).setDeviceName(device.name)
                .setStatus(SHBaseDefine.DeviceStatusType.DEVICE_STATUS_VALID)
                .setWorkStatus(SHBaseDefine.DeviceWorkStatusType.DEVICE_WORK_STATUS_CONNECTED)
                .setDeviceStatus(device.on ? SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_OPEN
                        : SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_CLOSED)
                .setSwitch1Status(switchStatus).build();
    }

    private void pushDeviceState(Device device, Session except) {
        SHDeviceMessage.SHDeviceMsgData.Builder push = SHDeviceMessage.SHDeviceMsgData.newBuilder()
                .setMsgType(SHBaseDefine.DeviceMsgType.MESSAGE_TYPE_DEVICE)
                .setDeviceHistoryInfo(SHBaseDefine.DeviceHistoryInfo.newBuilder().setDeviceId(device.id).setHistoryId(nextId++)
                        .setDeviceStatus(deviceInfo(device).getDeviceStatus()).setSwitch1Status(deviceInfo(device).getSwitch1Status()));
        for (Session session : new ArrayList<>(sessions)) {
            if (session != except && session.user != null && ROOM_ID == device.roomId) {
                session.send(12, 3073, (short) 0, push.setUserId(session.user.id).build());
            }
        }
    }

    private MessageLite handle(Session session, int cid, CodedInputStream body) throws IOException {
        switch (cid) {
            case 259: {
                SHLogin.SHLoginReq req = SHLogin.SHLoginReq.parseFrom(body);
                User user = findUser(req.getUserName());
                if (user == null || !user.passwordMd5.equals(req.getPassword())) {
                    return SHLogin.SHLoginRes.newBuilder()
                            .setResultCode(SHBaseDefine.ResultType.REFUSE_REASON_DB_VALIDATE_FAILED).build();
                }
                for (Session other : new ArrayList<>(sessions)) {
                    if (other != session && other.user == user) {
                        other.user = null;
                        other.send(1, 263, (short) 0, SHLogin.SHKickUser.newBuilder().setUserId(user.id)
                                .setKickReason(SHBaseDefine.KickReasonType.KICK_REASON_DUPLICATE_USER).build());
                        other.close();
                    }
                }
                session.user = user;
                SHBaseDefine.UserInfo.Builder info = SHBaseDefine.UserInfo.newBuilder().setUserId(user.id)
                        .setStatus(SHBaseDefine.UserStatusType.USER_STATUS_VALID).setUserGender(SHBaseDefine.UserGenderType.GENDER_UNKNOW)
                        .setUserNickName(user.name).setUserRealName(user.name).setInroomId(ROOM_ID).setRoleId(1);
                if (user.phone != null) {
                    info.setUserPhone(user.phone);
                }
                if (user.email != null) {
                    info.setEmail(user.email);
                }
                return SHLogin.SHLoginRes.newBuilder().setResultCode(SHBaseDefine.ResultType.REFUSE_REASON_NONE)
                        .setOnlineStatus(req.getOnlineStatus()).setUserInfo(info).build();
            }
            case 261:
                session.user = null;
                return SHLogin.SHLogoutRsp.newBuilder().setResultCode(0).build();
            case 1813: {
                SHOther.SHGetVerifyCodeReq req = SHOther.SHGetVerifyCodeReq.parseFrom(body);
                String account = account(req.getVerifyCodeType(), req.getTelephone(), req.getEmail());
                SHOther.SHGetVerifyCodeRsp.Builder rsp = SHOther.SHGetVerifyCodeRsp.newBuilder()
                        .setTelephone(req.getTelephone()).setEmail(req.getEmail());
                if (account.isEmpty()) {
                    return rsp.setResultCode(ResultCode.RESULT_VALIDATE_FAILED).build();
                }
                if (req.getVerifyCodeTemplet() == SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_REGISTER && findUser(account) != null) {
                    return rsp.setResultCode(ResultCode.RESULT_USER_HAS_REGISTERED).build();
                }
                VerifyCode code = new VerifyCode();
                code.code = String.format("%06d", random.nextInt(1000000));
                code.madeAt = System.currentTimeMillis();
                verifyCodes.put(account, code);
                System.out.println("message server stand-in: verify code for " + account + " is " + code.code);
                return rsp.setResultCode(ResultCode.RESULT_SUCCESS).build();
            }
            case 1815: {
                SHOther.SHVerifyCodeIsValidReq req = SHOther.SHVerifyCodeIsValidReq.parseFrom(body);
                return SHOther.SHVerifyCodeIsValidRsp.newBuilder().setTelephone(req.getTelephone()).setEmail(req.getEmail())
                        .setResultCode(checkCode(account(req.getVerifyCodeType(), req.getTelephone(), req.getEmail()),
                                req.getVerifyCode())).build();
            }
            case 513: {
                SHUser.SHUserRegisterReq req = SHUser.SHUserRegisterReq.parseFrom(body);
                String account = account(req.getVerifyCodeType(), req.getTelephone(), req.getEmail());
                SHUser.SHUserRegisterRsp.Builder rsp = SHUser.SHUserRegisterRsp.newBuilder()
                        .setTelephone(req.getTelephone()).setEmail(req.getEmail());
                if (account.isEmpty() || req.getPassword().isEmpty()) {
                    return rsp.setResultCode(ResultCode.RESULT_VALIDATE_FAILED).build();
                }
                if (findUser(account) != null) {
                    return rsp.setResultCode(ResultCode.RESULT_USER_HAS_REGISTERED).build();
                }
                ResultCode codeCheck = checkCode(account, req.getVerifyCode());
                if (codeCheck != ResultCode.RESULT_SUCCESS) {
                    return rsp.setResultCode(codeCheck).build();
                }
                verifyCodes.remove(account);
                User user = new User();
                user.id = nextId++;
                boolean byEmail = req.getVerifyCodeType() == SHBaseDefine.VerifyCodeType.VERIFY_CODE_TYPE_EMAIL;
                user.phone = byEmail ? null : account;
                user.email = byEmail ? account : null;
                user.passwordMd5 = req.getPassword();
                user.name = account;
                users.put(user.id, user);
                return rsp.setResultCode(ResultCode.RESULT_SUCCESS).build();
            }
            default:
                break;
        }
        if (session.user == null) {
            return refuse(cid);
        }
        switch (cid) {
            case 2587: {
                SHGateway.SHGatewaySendMacReq req = SHGateway.SHGatewaySendMacReq.parseFrom(body);
                boolean valid = req.getGatewayMac().matches("[0-9a-fA-F]{12}");
                if (valid) {
                    gatewayMacs.put(req.getRoomId(), req.getGatewayMac().toLowerCase());
                }
                return SHGateway.SHGatewaySendMacRsp.newBuilder()
                        .setResultCode(valid ? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_VALIDATE_FAILED).build();
            }
            case 2817: {
                SHDevice.SHNormalDeviceListReq req = SHDevice.SHNormalDeviceListReq.parseFrom(body);
                SHDevice.SHNormalDeviceListRsp.Builder rsp = SHDevice.SHNormalDeviceListRsp.newBuilder()
                        .setResultCode(ResultCode.RESULT_SUCCESS);
                for (Device device : devices.values()) {
                    if (device.roomId == req.getRoomId()) {
                        rsp.addDeviceInfoList(deviceInfo(device));
                    }
                }
                return rsp.build();
            }
            case 2849: {
                SHDevice.SHDeviceStatusControlByAppReq req = SHDevice.SHDeviceStatusControlByAppReq.parseFrom(body);
                for (long id : req.getDeviceIdListList()) {
                    if (!devices.containsKey(id) || devices.get(id).roomId != req.getRoomId()) {
                        return SHDevice.SHDeviceStatusControlByAppRsp.newBuilder()
                                .setResultCode(ResultCode.RESULT_VALIDATE_FAILED).build();
                    }
                }
                boolean on = req.getDeviceHistoryStatus() == SHBaseDefine.DeviceHistoryStatusType.DEVICE_HISTORY_STATUS_OPEN;
                for (long id : req.getDeviceIdListList()) {
                    devices.get(id).on = on;
                    pushDeviceState(devices.get(id), session);
                }
                return SHDevice.SHDeviceStatusControlByAppRsp.newBuilder().setResultCode(ResultCode.RESULT_SUCCESS)
                        .addAllDeviceIdList(req.getDeviceIdListList()).build();
            }
            case 2873: {
                SHDevice.SHSuitMountReq req = SHDevice.SHSuitMountReq.parseFrom(body);
                boolean valid = req.getMac().matches("[0-9a-fA-F]{12}");
                if (valid) {
                    if (!suitMacs.containsKey(req.getRoomId())) {
                        suitMacs.put(req.getRoomId(), new HashSet<String>());
                    }
                    suitMacs.get(req.getRoomId()).add(req.getMac().toLowerCase());
                }
                return SHDevice.SHSuitMountRsp.newBuilder()
                        .setResultCode(valid ? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_VALIDATE_FAILED).build();
            }
            case 3074:
                ackedHistoryIds.add(SHDeviceMessage.SHDeviceMsgDataAck.parseFrom(body).getHistoryId());
                return null;
            case 3841: {
                SHSceneMode.SHNormalSceneModeListReq req = SHSceneMode.SHNormalSceneModeListReq.parseFrom(body);
                SHSceneMode.SHNormalSceneModeListRsp.Builder rsp = SHSceneMode.SHNormalSceneModeListRsp.newBuilder()
                        .setResultCode(ResultCode.RESULT_SUCCESS);
                for (SHBaseDefine.SceneModeInfo scene : scenes.values()) {
                    if (scene.getRoomId() == req.getRoomId()) {
                        rsp.addSceneModeInfoList(scene);
                    }
                }
                return rsp.build();
            }
            case 3845: {
                SHSceneMode.SHSceneModeCreateReq req = SHSceneMode.SHSceneModeCreateReq.parseFrom(body);
                long id = nextId++;
                scenes.put(id, req.getSceneModeInfo().toBuilder().setSceneModeId(id).build());
                return SHSceneMode.SHSceneModeCreateRsp.newBuilder().setResultCode(ResultCode.RESULT_SUCCESS)
                        .setSceneModeId(id).build();
            }
            case 3847: {
                SHSceneMode.SHSceneModeModifyReq req = SHSceneMode.SHSceneModeModifyReq.parseFrom(body);
                long id = req.getSceneModeInfo().getSceneModeId();
                if (!scenes.containsKey(id)) {
                    return SHSceneMode.SHSceneModeModifyRsp.newBuilder().setResultCode(ResultCode.RESULT_VALIDATE_FAILED).build();
                }
                scenes.put(id, req.getSceneModeInfo());
                return SHSceneMode.SHSceneModeModifyRsp.newBuilder().setResultCode(ResultCode.RESULT_SUCCESS).build();
            }
            case 3855: {
                SHSceneMode.SHSceneModeDeleteReq req = SHSceneMode.SHSceneModeDeleteReq.parseFrom(body);
                ResultCode result = scenes.remove(req.getSceneModeId()) == null ? ResultCode.RESULT_VALIDATE_FAILED
                        : ResultCode.RESULT_SUCCESS;
                return SHSceneMode.SHSceneModeDeleteRsp.newBuilder().setResultCode(result)
                        .setSceneModeId(req.getSceneModeId()).build();
            }
            default:
                return null;
        }
    }

    /** The failure answer of a command sent without signing in; null for commands it does not know. */
    private static MessageLite refuse(int cid) {
        ResultCode failed = ResultCode.RESULT_VALIDATE_FAILED;
        switch (cid) {
            case 2587:
                return SHGateway.SHGatewaySendMacRsp.newBuilder().setResultCode(failed).build();
            case 2817:
                return SHDevice.SHNormalDeviceListRsp.newBuilder().setResultCode(failed).build();
            case 2849:
                return SHDevice.SHDeviceStatusControlByAppRsp.newBuilder().setResultCode(failed).build();
            case 2873:
                return SHDevice.SHSuitMountRsp.newBuilder().setResultCode(failed).build();
            case 3841:
                return SHSceneMode.SHNormalSceneModeListRsp.newBuilder().setResultCode(failed).build();
            case 3845:
                return SHSceneMode.SHSceneModeCreateRsp.newBuilder().setResultCode(failed).build();
            case 3847:
                return SHSceneMode.SHSceneModeModifyRsp.newBuilder().setResultCode(failed).build();
            case 3855:
                return SHSceneMode.SHSceneModeDeleteRsp.newBuilder().setResultCode(failed).build();
            default:
                return null;
        }
    }
}
