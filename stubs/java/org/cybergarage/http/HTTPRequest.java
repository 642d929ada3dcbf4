/*
 * Small working replacement of the CyberLink HTTP package (org.cybergarage.http), which no registry
 * serves. Written from its callers (stream/HTTPServer, CustomHTTPServer): only the members they call.
 */
package org.cybergarage.http;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request read from a client socket (request line and headers). post() writes the answer to the
 * same socket, honouring a "Range: bytes=first-last" header.
 */
public class HTTPRequest {

    private final Socket socket;
    private final String method;
    private final String uri;
    private final Map<String, String> headers;

    private HTTPRequest(Socket socket, String method, String uri, Map<String, String> headers) {
        this.socket = socket;
        this.method = method;
        this.uri = uri;
        this.headers = headers;
    }

    /** Reads the request head; null when the client sent nothing usable. */
    static HTTPRequest read(Socket socket) throws IOException {
        // Only the request line and headers are read here, and any request body is left unread on
        // the socket, whereas CyberLink's HTTPRequest also reads the content that follows the
        // headers.
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return null;
        }
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return new HTTPRequest(socket, parts[0], parts[1], headers);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString("ISO-8859-1");
    }

    /** The request target as sent, still percent-encoded. */
    public String getURI() {
        return uri;
    }

    public boolean returnBadRequest() {
        HTTPResponse res = new HTTPResponse();
        res.setStatusCode(HTTPResponse.BAD_REQUEST);
        res.setContentLength(0);
        return post(res);
    }

    /** Sends the response head and its content (the requested range of it) to the client. */
    public boolean post(HTTPResponse res) {
        long length = res.getContentLength();
        long first = 0;
        long last = length - 1;
        String range = headers.get("range");
        if (range != null && range.startsWith("bytes=") && res.getStatusCode() == HTTPResponse.OK) {
            String[] pos = range.substring(6).split(",")[0].split("-", -1);
            try {
                if (pos[0].trim().length() == 0) {
                    first = Math.max(0, length - Long.parseLong(pos[1].trim()));
                } else {
                    long end = pos[1].trim().length() > 0 ? Long.parseLong(pos[1].trim()) : last;
                    first = Long.parseLong(pos[0].trim());
                    last = Math.min(last, end);
                }
                if (first >= length || first > last) {
                    HTTPResponse invalid = new HTTPResponse();
                    invalid.setStatusCode(HTTPResponse.INVALID_RANGE);
                    invalid.setContentLength(0);
                    invalid.setContentRange("bytes */" + length);
                    return post(invalid);
                }
                res.setStatusCode(HTTPResponse.PARTIAL_CONTENT);
                res.setContentRange("bytes " + first + "-" + last + "/" + length);
            } catch (RuntimeException e) {
                first = 0;
                last = length - 1;
            }
        }
        long count = Math.max(0, last - first + 1);
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(res.getHeader(count).getBytes("ISO-8859-1"));
            if (!"HEAD".equalsIgnoreCase(method)) {
                res.writeContent(out, first, count);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
