package com.velrelin.yuwei.shservice.callback;

/**
 * Answer of one request sent through SHSocketManager. onSuccess gets a CodedInputStream over the
 * reply body; onFailed means the request could not be sent or the link dropped before the reply;
 * onTimeout means no reply came in time.
 */
public abstract class Packetlistener {
    public abstract void onSuccess(Object response);

    public abstract void onFailed();

    public abstract void onTimeout();
}
