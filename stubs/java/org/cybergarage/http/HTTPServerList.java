/*
 * Small working replacement of the CyberLink HTTP package (org.cybergarage.http), which no registry
 * serves. Written from its callers (stream/HTTPServer, CustomHTTPServer): only the members they call.
 */
package org.cybergarage.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP servers of this phone. The stream consumers are players on the same phone, so open()
 * makes one server on the loopback address.
 */
public class HTTPServerList {

    private final List<HTTPServer> servers = new ArrayList<HTTPServer>();

    /** Opens a server on port; false when the port is taken. */
    public synchronized boolean open(int port) {
        close();
        HTTPServer server = new HTTPServer();
        if (!server.open("127.0.0.1", port)) {
            return false;
        }
        servers.add(server);
        return true;
    }

    public synchronized HTTPServer getHTTPServer(int n) {
        return servers.get(n);
    }

    public synchronized void addRequestListener(HTTPRequestListener listener) {
        for (HTTPServer server : servers) {
            server.addRequestListener(listener);
        }
    }

    public synchronized void start() {
        for (HTTPServer server : servers) {
            server.start();
        }
    }

    public synchronized void stop() {
        for (HTTPServer server : servers) {
            server.stop();
        }
    }

    public synchronized void close() {
        for (HTTPServer server : servers) {
            server.close();
        }
        servers.clear();
    }
}
