/*
 * Bridges a Netty 3 message-server channel to the SHSocketManager singleton: connect and
 * disconnect events become manager callbacks, and each received ChannelBuffer goes to
 * packetDispatch. Exceptions are always logged, but they count as a failed connection attempt only
 * when the channel is missing or not connected.
 */
package com.velrelin.yuwei.shservice.network;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * 建立msgSever的netty
 */
public class MsgServerHandler extends SimpleChannelHandler {
    private static final String TAG=MsgServerHandler.class.getSimpleName();

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
        super.channelConnected(ctx, e);
        MyLog.d(TAG,"--channelConnected--");
        SHSocketManager.instance().onMsgServerConnected();
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
        MyLog.d(TAG,"--channelDisconnected--");
        super.channelDisconnected(ctx, e);
        SHSocketManager.instance().onMsgServerDisconn();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        super.messageReceived(ctx, e);
        MyLog.d(TAG, "--messageReceived--");
        // The cast relies on the pipeline passing raw ChannelBuffer objects to this handler, with
        // no decoder that turns them into other message types.
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        if(buffer != null) {
            SHSocketManager.instance().packetDispatch(buffer);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        super.exceptionCaught(ctx, e);

        // An exception on a live connection is only logged here, so connection-failure handling
        // runs only when the channel never connected or is already down.
        if(e.getChannel() ==null || !e.getChannel().isConnected()) {
           SHSocketManager.instance().onConnectMsgServerFail();
        }
        MyLog.e(TAG, "channel#[网络异常了]exceptionCaught: " + e.getCause().toString());
    }
}
