/*
 * Generic callback for an asynchronous request, receiving a typed response on success, or a
 * failure or timeout notice.
 */
package com.velrelin.yuwei.shservice.callback;

public interface SHListener<T> {
    public void onSuccess(T response);
    public void onFailed();
    public void onTimeout();
}
