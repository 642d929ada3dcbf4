package com.ralnorex.foundation.stream;

import org.cybergarage.http.HTTPRequestListener;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServerList;

/**
 * Base of the app's streaming HTTP server: a thread that owns an HTTPServerList and receives its
 * requests. A subclass opens the list in run() from getHTTPPort() upwards and answers in
 * httpRequestRecieved(); stopServer() stops and closes every server.
 */
public abstract class CustomHTTPServer extends Thread implements HTTPRequestListener {

    /** first port tried; the subclass moves up while it is taken */
    public static final int DEFAULT_HTTP_PORT = 8192;

    /** the response being streamed, stopped when the next request comes in */
    public static HTTPResponse currentHttpRes;

    private final HTTPServerList httpServerList = new HTTPServerList();

    private int httpPort = DEFAULT_HTTP_PORT;

    public HTTPServerList getHttpServerList() {
        return httpServerList;
    }

    public int getHTTPPort() {
        return httpPort;
    }

    public void setHTTPPort(int port) {
        httpPort = port;
    }

    @Override
    public void run() {
        super.run();
    }

    public void stopServer() {
        if (currentHttpRes != null) {
            currentHttpRes.stop();
        }
        httpServerList.stop();
        httpServerList.close();
    }
}
