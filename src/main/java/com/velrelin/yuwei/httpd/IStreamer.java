/*
 * Declares start and stop calls plus an IP and port getter.
 */
package com.velrelin.yuwei.httpd;

public interface IStreamer {
    void start();

    void stopStream();

    String getIp();

    int getPort();
}
