package com.velrelin.yuwei.httpd;

import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.MimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Local HTTP server that streams files of the box's SMB share to players and image loaders on
 * this phone. It serves two kinds of URL:
 * - /<file name without extension>, looked up in playPathMap (the full smb path is kept there);
 * - /smb=<path>, where path is a full smb:// URL or a path below the share root ("/dir/f").
 * Both answer HTTP Range requests by seeking in an SmbRandomAccessFile.
 */
public class NanoStreamer extends NanoHTTPD implements IStreamer {

    private static final String TAG = "NanoStreamer";

    private static final String IP = "127.0.0.1";

    private static NanoStreamer instance;

    /**
     * File name without extension to full smb path, filled by IntentBuilder before a stream URL is
     * handed to a player.
     */
    public static Map<String, String> playPathMap = new ConcurrentHashMap<String, String>();

    public static synchronized NanoStreamer INSTANCE() {
        if (instance == null) {
            instance = new NanoStreamer();
        }
        return instance;
    }

    private NanoStreamer() {
        // port 0: the system picks a free port; getPort() reports it once started
        super(IP, 0);
    }

    @Override
    public synchronized void start() {
        if (isAlive()) {
            return;
        }
        try {
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            MyLog.d(TAG, "started on " + getIp() + ":" + getPort());
        } catch (IOException e) {
            MyLog.e(TAG, "start failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void stopStream() {
        stop();
    }

    @Override
    public String getIp() {
        return IP;
    }

    @Override
    public int getPort() {
        return getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD has already percent-decoded the URI
        String uri = session.getUri();
        MyLog.d(TAG, "serve " + session.getMethod() + " " + uri);
        String path;
        if (uri.startsWith(SmbBuilder.CONTENT_EXPORT_URI)) {
            path = uri.substring(SmbBuilder.CONTENT_EXPORT_URI.length());
            if (!path.startsWith(SmbBuilder.SMB_PREFIX)) {
                path = SmbBuilder.insertSmbPrefix(path.startsWith("/") ? path : "/" + path);
            }
        } else {
            path = playPathMap.get(uri.substring(1));
        }
        if (path == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        try {
            SmbFile smbFile = SmbBuilder.getSmbFile(path);
            if (!smbFile.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            return serveFile(smbFile, MimeUtils.getMimeType(path), session.getHeaders().get("range"));
        } catch (IOException e) {
            MyLog.e(TAG, "serve " + path + " failed: " + e.getMessage());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private Response serveFile(SmbFile smbFile, String mimeType, String range) throws IOException {
        long length = smbFile.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length());
            int comma = spec.indexOf(',');
            if (comma >= 0) {
                spec = spec.substring(0, comma);
            }
            int dash = spec.indexOf('-');
            try {
                String first = spec.substring(0, dash).trim();
                String last = spec.substring(dash + 1).trim();
                if (first.length() == 0) {
                    // suffix range: the last N bytes
                    start = Math.max(0, length - Long.parseLong(last));
                } else {
                    long lastPos = last.length() > 0 ? Long.parseLong(last) : end;
                    start = Long.parseLong(first);
                    end = Math.min(end, lastPos);
                }
                partial = true;
            } catch (RuntimeException e) {
                MyLog.d(TAG, "ignoring malformed range " + range);
            }
            if (partial && (start >= length || start > end)) {
                Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                res.addHeader("Content-Range", "bytes */" + length);
                return res;
            }
        }
        SmbRandomAccessFile file = new SmbRandomAccessFile(smbFile, "r");
        if (start > 0) {
            file.seek(start);
        }
        long count = end - start + 1;
        Response res = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                mimeType, new RangeInputStream(file, count), count);
        res.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return res;
    }

    /**
     * Reads at most count bytes from the current position of an SMB file, and closes it with the
     * response.
     */
    private static class RangeInputStream extends InputStream {
        private final SmbRandomAccessFile file;
        private long remaining;

        RangeInputStream(SmbRandomAccessFile file, long count) {
            this.file = file;
            this.remaining = count;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int n = file.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
