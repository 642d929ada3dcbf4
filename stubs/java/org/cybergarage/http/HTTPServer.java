/*
 * Small working replacement of the CyberLink HTTP package (org.cybergarage.http), which no registry
 * serves. Written from its callers (stream/HTTPServer, CustomHTTPServer): only the members they call.
 */
package org.cybergarage.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One listening socket. Each accepted connection is read on its own thread into an HTTPRequest,
 * handed to the listeners, then closed.
 */
public class HTTPServer implements Runnable {

    private ServerSocket serverSock;
    private volatile Thread acceptThread;
    private final List<HTTPRequestListener> listeners = new CopyOnWriteArrayList<HTTPRequestListener>();

    public boolean open(String addr, int port) {
        try {
            serverSock = new ServerSocket(port, 0, InetAddress.getByName(addr));
            return true;
        } catch (IOException e) {
            serverSock = null;
            return false;
        }
    }

    public boolean isOpened() {
        return serverSock != null;
    }

    public String getBindAddress() {
        return serverSock != null ? serverSock.getInetAddress().getHostAddress() : "";
    }

    public int getBindPort() {
        return serverSock != null ? serverSock.getLocalPort() : 0;
    }

    public void addRequestListener(HTTPRequestListener listener) {
        listeners.add(listener);
    }

    public void start() {
        acceptThread = new Thread(this, "cybergarage.HTTPServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        acceptThread = null;
    }

    public void close() {
        try {
            if (serverSock != null) {
                serverSock.close();
            }
        } catch (IOException ignored) {
        }
        serverSock = null;
    }

    @Override
    public void run() {
        ServerSocket sock = serverSock;
        while (acceptThread == Thread.currentThread() && sock != null) {
            final Socket client;
            try {
                client = sock.accept();
            } catch (IOException e) {
                break;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(client);
                }
            }, "cybergarage.HTTPServerThread");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Each connection carries one request and is then closed, unlike CyberLink's server thread,
     * which keeps reading further requests from a keep-alive connection.
     */
    private void handle(Socket client) {
        try {
            HTTPRequest request = HTTPRequest.read(client);
            if (request != null) {
                for (HTTPRequestListener listener : listeners) {
                    listener.httpRequestRecieved(request);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
