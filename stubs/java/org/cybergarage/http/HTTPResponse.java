/*
 * Small working replacement of the CyberLink HTTP package (org.cybergarage.http), which no registry
 * serves. Written from its callers (stream/HTTPServer, CustomHTTPServer): only the members they call.
 * setContentAccessFile and stop are the members of the fork the app was built on: content read by
 * seeking in an SMB file, and a stream that another request can stop.
 */
package org.cybergarage.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbRandomAccessFile;

/** Status, headers and content source of one answer. */
public class HTTPResponse {

    public static final int OK = 200;
    public static final int PARTIAL_CONTENT = 206;
    public static final int BAD_REQUEST = 400;
    public static final int INVALID_RANGE = 416;

    private int statusCode = OK;
    private String contentType = "application/octet-stream";
    private long contentLength;
    private String contentRange;
    private InputStream contentInputStream;
    private SmbRandomAccessFile contentAccessFile;
    private String contentPath;
    private volatile boolean stopped;

    public void setStatusCode(int code) {
        statusCode = code;
    }

    int getStatusCode() {
        return statusCode;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setContentLength(long len) {
        contentLength = len;
    }

    long getContentLength() {
        return contentLength;
    }

    void setContentRange(String range) {
        contentRange = range;
    }

    public void setContentInputStream(InputStream in) {
        contentInputStream = in;
    }

    /**
     * Content is read from file, already opened on path with auth by the caller; seeking in it
     * serves a range without reading what lies before.
     */
    public void setContentAccessFile(SmbRandomAccessFile file, NtlmPasswordAuthentication auth, String path) {
        contentAccessFile = file;
        contentPath = path;
    }

    /** Ends the content being written (a newer request takes over the stream). */
    public void stop() {
        stopped = true;
    }

    String getHeader(long count) {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(statusCode).append(' ').append(reason(statusCode)).append("\r\n");
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Content-Length: ").append(count).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) {
            sb.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        return sb.toString();
    }

    private static String reason(int code) {
        switch (code) {
            case OK:
                return "OK";
            case PARTIAL_CONTENT:
                return "Partial Content";
            case BAD_REQUEST:
                return "Bad Request";
            case INVALID_RANGE:
                return "Requested Range Not Satisfiable";
            default:
                return "Status";
        }
    }

    /** Writes count bytes of the content starting at offset, until done or stopped. */
    void writeContent(OutputStream out, long offset, long count) throws IOException {
        if (contentAccessFile == null && contentInputStream == null) {
            return;
        }
        if (contentAccessFile != null) {
            contentAccessFile.seek(offset);
        } else {
            long skipped = 0;
            while (skipped < offset) {
                long n = contentInputStream.skip(offset - skipped);
                if (n <= 0) {
                    return;
                }
                skipped += n;
            }
        }
        byte[] buf = new byte[64 * 1024];
        while (count > 0 && !stopped) {
            int len = (int) Math.min(buf.length, count);
            int n = contentAccessFile != null ? contentAccessFile.read(buf, 0, len) : contentInputStream.read(buf, 0, len);
            if (n < 0) {
                throw new IOException("content of " + contentPath + " ended early");
            }
            out.write(buf, 0, n);
            count -= n;
        }
    }
}
