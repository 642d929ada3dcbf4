/*
 * Stand-in of the storage box's network side, for runs and tests on this machine (not part of the
 * app): the box's web API (HTTP, JSON answers under /goform/) on 127.0.0.1 and its UDP discovery
 * responder. It keeps the box's state in memory (BoxState) and answers every /goform endpoint the
 * app calls from that state. Start it with main (see usage) or with start(port)/stop() from code;
 * the app reaches it after GlobalConsts.initIP("127.0.0.1") (the app's HTTP port is 8080).
 */
package com.velrelin.yuwei.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public class BoxServer {

    /** The app's box HTTP port (GlobalConsts.initIP). */
    public static final int DEFAULT_HTTP_PORT = 8080;
    /** The port the app sends its discovery datagram to. */
    public static final int DEFAULT_UDP_PORT = 9083;

    private final BoxState state;
    private HttpServer httpServer;
    private ExecutorService httpExecutor;
    private DatagramSocket udpSocket;
    private Thread udpThread;

    public BoxServer() {
        this(new BoxState());
    }

    public BoxServer(BoxState state) {
        this.state = state;
    }

    /** The box's state; change it between requests, e.g. state().addUsbDisk(...). */
    public BoxState state() {
        return state;
    }

    /** Starts the HTTP side on 127.0.0.1:httpPort (0 = any free port) and the UDP responder on 9083. */
    public BoxServer start(int httpPort) throws IOException {
        return start(httpPort, DEFAULT_UDP_PORT);
    }

    /** As start(int); udpPort -1 starts no UDP responder, 0 picks a free port. */
    public synchronized BoxServer start(int httpPort, int udpPort) throws IOException {
        httpServer = bind(httpPort);
        httpServer.createContext("/goform/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        httpExecutor = Executors.newCachedThreadPool();
        httpServer.setExecutor(httpExecutor);
        httpServer.start();
        if (udpPort >= 0) {
            try {
                udpSocket = bindUdp(udpPort);
            } catch (IOException e) {
                stop();
                throw e;
            }
            udpThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    respondUdp(udpSocket);
                }
            }, "BoxServer-udp");
            udpThread.setDaemon(true);
            udpThread.start();
        }
        return this;
    }

    /**
     * A fixed port may still be held by another run on this machine (tests of several checkouts
     * share 8080 and 9083): wait up to two minutes for it.
     */
    private static HttpServer bind(int port) throws IOException {
        long end = System.currentTimeMillis() + 120 * 1000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
            } catch (java.net.BindException e) {
                waitForPort(port, end, e);
            }
        }
    }

    private static DatagramSocket bindUdp(int port) throws IOException {
        long end = System.currentTimeMillis() + 120 * 1000;
        while (true) {
            try {
                return new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            } catch (java.net.BindException e) {
                waitForPort(port, end, e);
            }
        }
    }

    private static void waitForPort(int port, long end, java.net.BindException e) throws java.net.BindException {
        if (port == 0 || System.currentTimeMillis() > end) {
            throw e;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException interrupted) {
            throw e;
        }
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public int getUdpPort() {
        return udpSocket == null ? -1 : udpSocket.getLocalPort();
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpExecutor.shutdownNow();
            httpServer = null;
        }
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
        state.cancelDownload();
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String endpoint = exchange.getRequestURI().getPath().substring("/goform/".length());
            String query = exchange.getRequestURI().getRawQuery();
            String body = readBody(exchange.getRequestBody());
            String json = state.answer(endpoint, query == null ? "" : query, body);
            byte[] bytes = json == null ? new byte[0] : json.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The box answers nothing once it is powered off or for an unknown endpoint.
            exchange.sendResponseHeaders(json == null ? (state.isPoweredOff() ? 503 : 404) : 200,
                    bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    /** Answers each discovery datagram with "<the datagram's text>&<the box's address>". */
    private void respondUdp(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String tag = new String(request.getData(), 0, request.getLength(), "UTF-8");
                byte[] reply = (tag + "&" + state.getAddress()).getBytes("UTF-8");
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one bad datagram: go on until the socket is closed
            }
        }
    }

    /**
     * Usage: BoxServer [--port N] [--udp-port N] [--share DIR]
     * --share is the folder behind the box's disks (the Samba share "public"); downloads and
     * .filelist indexes are written there.
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_HTTP_PORT;
        int udpPort = DEFAULT_UDP_PORT;
        BoxState state = new BoxState();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--udp-port")) {
                udpPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--share")) {
                state.setShareRoot(new File(args[i + 1]));
            }
        }
        BoxServer server = new BoxServer(state).start(port, udpPort);
        System.out.println("box stand-in: http://127.0.0.1:" + server.getPort() + "/goform/, UDP 127.0.0.1:" + server.getUdpPort());
    }
}
