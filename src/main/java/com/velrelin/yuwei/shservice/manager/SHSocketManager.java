/*
 * Drives the message-server link through socketStatus: NONE, REQING_MSG_SERVER_ADDRS,
 * REQ_MSG_SERVER_ADDRS_SUCCESS or _FAILED, CONNECTING_MSG_SERVER, CONNECT_MSG_SERVER_SUCCESS or
 * _FAILED, then MSG_SERVER_DISCONNECTED, and reset() goes back to NONE. Each step changes the
 * status under the object's lock after checking the status it expects, so a callback that arrives
 * late is ignored; events are posted and channels closed outside the lock. A request with a
 * listener waits in pendingRequests until a reply, a write failure, its timeout, a disconnect or a
 * reset ends it; each of these removes it with remove(key, value), so only one of them calls the
 * listener. A heartbeat is sent every 30 s while the link is up.
 */
package com.velrelin.yuwei.shservice.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;
import com.velrelin.yuwei.DB.sp.SystemConfigSp;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.protobuf.SHOther;
import com.velrelin.yuwei.protobuf.base.DefaultHeader;
import com.velrelin.yuwei.protobuf.base.Header;
import com.velrelin.yuwei.shservice.callback.Packetlistener;
import com.velrelin.yuwei.shservice.event.SocketEvent;
import com.velrelin.yuwei.shservice.network.MsgServerHandler;

import org.greenrobot.eventbus.EventBus;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.util.HashedWheelTimer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The link to the message server. reqMsgServerAddrs asks the LOGINSERVER URL (SystemConfigSp)
 * for the server's address, answered as JSON {"code":0,"ip":"...","port":n}, then opens a netty
 * TCP connection. Packets are framed as protobuf.base.Header describes; a reply is matched to its
 * request by service id, command id + 1 and sequence number, everything else goes to
 * SHPacketDispatcher. Every stage is posted as a SocketEvent.
 */
public class SHSocketManager extends SHManager {
    private static final String TAG = SHSocketManager.class.getSimpleName();
    private static SHSocketManager inst = new SHSocketManager();

    /** A request with no reply after this long ends in onTimeout. */
    private static final long REQUEST_TIMEOUT = 8000;
    /**
     * The heartbeat is started in onMsgServerConnected and stopped in closeChannel.
     */
    private static final long HEARTBEAT_INTERVAL = 30 * 1000;
    /**
     * Used as the HTTP connect and read timeouts of the address lookup and as netty's connect
     * timeout.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /**
     * The frame decoder rejects any packet whose length field exceeds 1 MiB.
     */
    private static final int MAX_PACKET_LENGTH = 1024 * 1024;
    private static final int HEARTBEAT_SID = 7;
    private static final int HEARTBEAT_CID = 1793;

    /**
     * Main-thread handler: timeouts and heartbeats run here, so onTimeout is called on the main
     * thread, onSuccess on the thread that calls packetDispatch, and onFailed on the thread that
     * detects the failure.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the header's sequence number.
     */
    private final Map<Short, PendingRequest> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Built lazily in getBootstrap and reused for every connection.
     */
    private ClientBootstrap bootstrap;
    /**
     * Set only while a connection is being made or is up; guarded by this.
     */
    private Channel channel;
    private SocketEvent socketStatus = SocketEvent.NONE;

    public static SHSocketManager instance() {
        return inst;
    }

    public SHSocketManager() {
        MyLog.d(TAG, "login#creating SHSocketManager");
    }

    @Override
    public void doOnStart() {
        // Must run before reqMsgServerAddrs, which reads LOGINSERVER from this store.
        SystemConfigSp.instance().init(ctx);
    }

    /** Counts address requests, so an answer that a reset made stale is dropped. */
    private int addrsRequest;

    /**
     * Drops the link without a MSG_SERVER_DISCONNECTED event; requests still waiting fail.
     */
    @Override
    public void reset() {
        MyLog.d(TAG, "login#reset");
        Channel ch;
        synchronized (this) {
            ch = channel;
            channel = null;
            socketStatus = SocketEvent.NONE;
            // Bumping the counter makes a lookup thread that is still running drop its answer.
            addrsRequest++;
        }
        // Done outside the lock; the status is already NONE, so a disconnect callback from this
        // close finds nothing to do.
        closeChannel(ch);
        failPendingRequests();
    }

    public void triggerEvent(SocketEvent event) {
        MyLog.d(TAG, "socket#event " + event);
        // Sticky, so the newest SocketEvent stays for subscribers that register later.
        EventBus.getDefault().postSticky(event);
    }

    public synchronized boolean isSocketConnect() {
        // All three must hold: the status, a channel, and netty's own view of the socket.
        return socketStatus == SocketEvent.CONNECT_MSG_SERVER_SUCCESS && channel != null && channel.isConnected();
    }

    /**
     * Connects unless a connection is up or on its way; when it is up, CONNECT_MSG_SERVER_SUCCESS
     * is posted at once.
     */
    public void reqMsgServerAddrs() {
        boolean connected;
        final int request;
        synchronized (this) {
            // These three mean a connection is already on its way; from NONE, a failure or a
            // disconnect, the whole sequence starts again.
            if (socketStatus == SocketEvent.REQING_MSG_SERVER_ADDRS || socketStatus == SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS
                    || socketStatus == SocketEvent.CONNECTING_MSG_SERVER) {
                MyLog.d(TAG, "socket#reqMsgServerAddrs: already connecting");
                return;
            }
            connected = isSocketConnect();
            if (!connected) {
                socketStatus = SocketEvent.REQING_MSG_SERVER_ADDRS;
            }
            // Each call past the guard takes a new number, which the lookup thread compares
            // against later.
            request = ++addrsRequest;
        }
        if (connected) {
            // Called outside the lock, like every event post.
            onConnected();
            return;
        }
        triggerEvent(SocketEvent.REQING_MSG_SERVER_ADDRS);
        // Read on the caller's thread, before the lookup thread starts.
        final String url = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = null;
                int port = 0;
                try {
                    JSONObject answer = new JSONObject(httpGet(url));
                    // A code other than 0, a missing code (read as -1) or a body that is not JSON
                    // leaves ip null, and the result is FAILED.
                    if (answer.optInt("code", -1) == 0) {
                        ip = answer.getString("ip");
                        port = answer.getInt("port");
                    }
                } catch (Exception e) {
                    MyLog.e(TAG, "socket#reqMsgServerAddrs failed: " + e);
                }
                // An empty ip counts as a failure too.
                SocketEvent result = TextUtils.isEmpty(ip) ? SocketEvent.REQ_MSG_SERVER_ADDRS_FAILED
                        : SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS;
                synchronized (SHSocketManager.this) {
                    // The check and the update share one lock, so a reset cannot slip between
                    // them.
                    if (socketStatus != SocketEvent.REQING_MSG_SERVER_ADDRS || request != addrsRequest) {
                        return; // reset meanwhile, maybe followed by a newer request
                    }
                    socketStatus = result;
                }
                triggerEvent(result);
                if (result == SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS) {
                    // Runs on this lookup thread; connectMsgServer checks the status again.
                    connectMsgServer(ip, port);
                }
            }
        }, "msg-server-addrs").start();
    }

    private static String httpGet(String address) throws Exception {
        // A non-2xx answer makes getInputStream throw, which the caller logs as a failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(CONNECT_TIMEOUT);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read() returns -1 at the end of the body, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs on both success and failure.
            connection.disconnect();
        }
    }

    private void connectMsgServer(String ip, int port) {
        MyLog.d(TAG, "socket#connectMsgServer " + ip + ":" + port);
        synchronized (this) {
            // A reset or a newer lookup may have moved the status since the address came in.
            if (socketStatus != SocketEvent.REQ_MSG_SERVER_ADDRS_SUCCESS) {
                return;
            }
            socketStatus = SocketEvent.CONNECTING_MSG_SERVER;
        }
        // Posted without the lock; the status is checked again afterwards, since a reset may run
        // while subscribers handle this event.
        triggerEvent(SocketEvent.CONNECTING_MSG_SERVER);
        synchronized (this) {
            if (socketStatus != SocketEvent.CONNECTING_MSG_SERVER) {
                return;
            }
            // the connect callbacks wait for this lock, so they see the channel set
            Channel ch = getBootstrap().connect(new InetSocketAddress(ip, port)).getChannel();
            // Kept only if still connecting after connect returns; the lock is reentrant, so code
            // run on this thread during connect could have changed the status.
            if (socketStatus == SocketEvent.CONNECTING_MSG_SERVER) {
                channel = ch;
            }
        }
    }

    /**
     * Synchronized lazy creation: one bootstrap, and one set of pools, for the manager's whole
     * life.
     */
    private synchronized ClientBootstrap getBootstrap() {
        if (bootstrap == null) {
            ThreadFactory daemon = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "msg-server-io");
                    // Daemon threads, so these pools do not keep the process's JVM alive.
                    t.setDaemon(true);
                    return t;
                }
            };
            // One boss thread and one worker thread; the wheel timer enforces the connect timeout.
            bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(daemon), 1,
                    new NioWorkerPool(Executors.newCachedThreadPool(daemon), 1), new HashedWheelTimer(daemon)));
            bootstrap.setOption("tcpNoDelay", true);
            bootstrap.setOption("keepAlive", true);
            // Netty fails the connect after 10 s.
            bootstrap.setOption("connectTimeoutMillis", CONNECT_TIMEOUT);
            bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() {
                    // Length field at offset 0, 4 bytes, adjustment -4 because it counts the whole
                    // packet, and 0 bytes stripped, so the handler gets the header too. For
                    // example, a length of 20 gives a 20-byte frame: a 16-byte header and a 4-byte
                    // body.
                    return Channels.pipeline(new LengthFieldBasedFrameDecoder(MAX_PACKET_LENGTH, 0, 4, -4, 0),
                            new MsgServerHandler());
                }
            });
        }
        return bootstrap;
    }

    public void onMsgServerConnected() {
        MyLog.d(TAG, "socket#onMsgServerConnected");
        synchronized (this) {
            // A success that arrives after a reset or failure is ignored.
            if (socketStatus != SocketEvent.CONNECTING_MSG_SERVER) {
                return;
            }
            socketStatus = SocketEvent.CONNECT_MSG_SERVER_SUCCESS;
        }
        // Restarts the heartbeat schedule for this new link.
        handler.removeCallbacks(heartbeat);
        handler.postDelayed(heartbeat, HEARTBEAT_INTERVAL);
        onConnected();
    }

    private void onConnected() {
        triggerEvent(SocketEvent.CONNECT_MSG_SERVER_SUCCESS);
        // a sign-in asked for before the link was up goes out now, also when no screen waits for it
        SHLoginManager.instance().onMsgServerConnected();
    }

    public void onConnectMsgServerFail() {
        MyLog.d(TAG, "socket#onConnectMsgServerFail");
        synchronized (this) {
            // Only a connection attempt that is still pending can fail here; a late failure after
            // a reset is dropped.
            if (socketStatus != SocketEvent.CONNECTING_MSG_SERVER) {
                return;
            }
            socketStatus = SocketEvent.CONNECT_MSG_SERVER_FAILED;
            // Cleared so isSocketConnect stays false and sendRequest fails at once.
            channel = null;
        }
        triggerEvent(SocketEvent.CONNECT_MSG_SERVER_FAILED);
    }

    /**
     * The link is lost, or is to be dropped (kick-out): close it, fail the waiting requests and
     * post MSG_SERVER_DISCONNECTED.
     */
    public void onMsgServerDisconn() {
        MyLog.d(TAG, "socket#onMsgServerDisconn");
        Channel ch;
        synchronized (this) {
            ch = channel;
            // Only a live link counts, so MSG_SERVER_DISCONNECTED is posted once per link, and not
            // at all after a reset.
            if (ch == null || socketStatus != SocketEvent.CONNECT_MSG_SERVER_SUCCESS) {
                return;
            }
            channel = null;
            socketStatus = SocketEvent.MSG_SERVER_DISCONNECTED;
        }
        closeChannel(ch);
        failPendingRequests();
        triggerEvent(SocketEvent.MSG_SERVER_DISCONNECTED);
    }

    /**
     * Detaches the channel from this manager, then closes it once what was written is sent.
     */
    private void closeChannel(Channel ch) {
        // Stops the heartbeat even when there is no channel to close.
        handler.removeCallbacks(heartbeat);
        if (ch == null || !ch.isOpen()) {
            return;
        }
        // Removed first, so the handler sees no more events from this channel while it closes.
        if (ch.getPipeline().get(MsgServerHandler.class) != null) {
            ch.getPipeline().remove(MsgServerHandler.class);
        }
        // CLOSE closes the channel when that write completes, whether or not the write succeeded.
        ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
    }

    private void failPendingRequests() {
        // Works on a snapshot; remove(key, value) skips entries that a reply or timeout has
        // already finished.
        List<PendingRequest> failed = new ArrayList<>(pendingRequests.values());
        for (PendingRequest request : failed) {
            if (!pendingRequests.remove(request.seqnum, request)) {
                continue;
            }
            // Cancels the timeout, so the listener is not called a second time.
            handler.removeCallbacks(request);
            request.listener.onFailed();
        }
    }

    /**
     * Sends a request that needs no answer.
     */
    public void sendRequest(MessageLite message, int sid, int cid) {
        sendRequest(message, sid, cid, null);
    }

    /**
     * Sends a request; exactly one of the listener's methods is called later (onFailed at once
     * when there is no link).
     */
    public void sendRequest(MessageLite message, int sid, int cid, final Packetlistener packetlistener) {
        // This header supplies the sequence number that keys the pending request.
        Header header = new DefaultHeader(sid, cid);
        Channel ch;
        synchronized (this) {
            // Takes the channel under the lock and writes to it outside the lock.
            ch = isSocketConnect() ? channel : null;
        }
        if (ch == null) {
            MyLog.e(TAG, "packet#send failed, no link: sid " + sid + ", cid " + cid);
            if (packetlistener != null) {
                packetlistener.onFailed();
            }
            return;
        }
        byte[] body = message.toByteArray();
        // encode sets length to 16 plus the body size, so a 10-byte body gives a length of 26;
        // both buffers are wrapped, not copied.
        ChannelBuffer packet = ChannelBuffers.wrappedBuffer(header.encode(body.length), ChannelBuffers.wrappedBuffer(body));
        final PendingRequest request = packetlistener == null ? null : new PendingRequest(header, packetlistener);
        if (request != null) {
            // Registered and timed before the write, so a fast reply or a write failure finds it.
            pendingRequests.put(request.seqnum, request);
            handler.postDelayed(request, REQUEST_TIMEOUT);
        }
        ch.write(packet).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                // A failed write ends the request with onFailed, unless a reply, timeout or
                // disconnect has already removed it.
                if (!future.isSuccess() && request != null && pendingRequests.remove(request.seqnum, request)) {
                    handler.removeCallbacks(request);
                    request.listener.onFailed();
                }
            }
        });
    }

    /**
     * One whole packet from the server: the reply to a waiting request, or a push.
     */
    public void packetDispatch(ChannelBuffer buffer) {
        Header header = new Header();
        header.decode(buffer);
        // The rest of the frame is the body, because the frame decoder keeps the header in the
        // frame.
        byte[] body = new byte[buffer.readableBytes()];
        buffer.readBytes(body);
        CodedInputStream input = CodedInputStream.newInstance(body);
        MyLog.d(TAG, "packet#received " + header);

        PendingRequest request = pendingRequests.get(header.getSeqnum());
        // A reply has the same sequence number and service id, with the command id one higher: for
        // example, a request with cid 100 is answered by cid 101.
        if (request != null && request.serviceId == header.getServiceId() && request.commandId + 1 == header.getCommandId()
                && pendingRequests.remove(header.getSeqnum(), request)) {
            handler.removeCallbacks(request);
            request.listener.onSuccess(input);
            return;
        }
        // Unmatched packets, including replies that arrive after their timeout, are routed by
        // service id: 1 and 12 have their own dispatchers, and all others go to
        // msgPacketDispatcher.
        switch (header.getServiceId()) {
            case 1:
                SHPacketDispatcher.loginPacketDispatcher(header.getCommandId(), input);
                break;
            case 12:
                SHPacketDispatcher.deviceMsgPacketDispatcher(header.getCommandId(), input);
                break;
            default:
                SHPacketDispatcher.msgPacketDispatcher(header.getCommandId(), input);
                break;
        }
    }

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (isSocketConnect()) {
                // Sent without a listener, so no reply is tracked for it.
                sendRequest(SHOther.SHHeartBeat.newBuilder().build(), HEARTBEAT_SID, HEARTBEAT_CID);
                // Reschedules itself only while the link is up, so it stops after a disconnect.
                handler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    /**
     * A request waiting for its reply; run as the timeout.
     */
    private class PendingRequest implements Runnable {
        final short seqnum;
        final int serviceId;
        final int commandId;
        final Packetlistener listener;

        PendingRequest(Header header, Packetlistener listener) {
            this.seqnum = header.getSeqnum();
            this.serviceId = header.getServiceId();
            this.commandId = header.getCommandId();
            this.listener = listener;
        }

        @Override
        public void run() {
            // Only the first of reply, write failure, disconnect and timeout to remove the entry
            // calls the listener; a timeout that loses the race does nothing.
            if (pendingRequests.remove(seqnum, this)) {
                MyLog.d(TAG, "packet#timeout sid " + serviceId + ", cid " + commandId);
                listener.onTimeout();
            }
        }
    }
}
