/*
 * Serves files from SMB shares over local HTTP so they can be streamed by URL. run() binds the
 * first free port from the configured one upward and publishes the bound address and port in
 * HttpUtil, where other code can build stream URLs. Each request under /smb is decoded into an SMB
 * path, and any response still held from the previous request is stopped. The file is then
 * answered through an SmbRandomAccessFile, and every other request gets a bad-request reply.
 */
package com.velrelin.yuwei.stream;

import com.ralnorex.foundation.stream.CustomHTTPServer;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.MimeUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbRandomAccessFile;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPServerList;

public class HTTPServer extends CustomHTTPServer {

    public static final String CONTENT_EXPORT_URI = "/smb";

    public static final String TAG = "HTTPServer";

    @Override
    public void run() {
        super.run();

        // With a starting port P, ports P through P+50 are tried, and the 51st failure ends run()
        // without starting a server, leaving HttpUtil.IP and PORT unchanged.
        int port, retryCnt;
        port = this.getHTTPPort();
        retryCnt = 0;

        MyLog.i(TAG, "HTTPServer bindPort = " + port + " || retryCnt = " + retryCnt);
        HTTPServerList hsl = getHttpServerList();

        // try successive ports, giving up after 50 failed attempts
        while (hsl.open(port) == false) {
            retryCnt++;
            MyLog.d(TAG, "HttpUtil.IP = " + HttpUtil.IP + "\tPORT = " + HttpUtil.PORT + " retryCnt =" + retryCnt);
            if (50 < retryCnt)
                return;
            this.setHTTPPort(++port);
            port = this.getHTTPPort();
        }

        hsl.addRequestListener(this);
        hsl.start();
        // The listener and start come only after a port is open, and the first server in the list
        // supplies the address and port published for clients.
        HttpUtil.IP = hsl.getHTTPServer(0).getBindAddress();
        HttpUtil.PORT = hsl.getHTTPServer(0).getBindPort();
        MyLog.d(TAG, "HttpUtil.IP = " + HttpUtil.IP + "\tPORT = " + HttpUtil.PORT);
        MyLog.d(TAG, "HttpUtil.IP = " + hsl.getHTTPServer(0).isOpened() + "\tPORT => " + HttpUtil.PORT);
    }

    @Override
    public void httpRequestRecieved(HTTPRequest httpReq) {
        String url = httpReq.getURI();

        MyLog.i(TAG, "httpRequestRecieved url>> " + url);
        // Anything outside the /smb prefix is rejected before any decoding.
        if (url.startsWith(CONTENT_EXPORT_URI) == false) {
            httpReq.returnBadRequest();
        } else {
            // cut at the first '&' before decoding, so that an encoded "%26" stays in the name
            String findType = "&";
            int index = url.indexOf(findType);
            if (index != -1) {
                url = url.substring(0, index);
            }

            try {
                // For "/smb/share/a%20b.mp4&t=1" the cut gives "/smb/share/a%20b.mp4", decoding
                // gives "/smb/share/a b.mp4", and dropping five characters leaves "share/a b.mp4".
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MyLog.e(TAG, e.getMessage());
                httpReq.returnBadRequest();
                return;
            }

            MyLog.i(TAG, "httpRequestRecieved url>> " + url);

            // strip the leading "/smb/"
            url = url.substring(5);

            // The MIME type is looked up from the full SMB path, and an empty type turns into a
            // bad request in the serving method.
            String path = SmbBuilder.insertSmbPrefix(url);
            String contentType = MimeUtils.getMimeType(path);

            try {
                // Only one response is tracked: the one stored by the last served request is
                // stopped first, and an exception from that is only printed, so the new request
                // still proceeds.
                if (HTTPServer.currentHttpRes != null) {
                    HTTPServer.currentHttpRes.stop();
                    MyLog.i(TAG, "currentHttpRes >>>> stop ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            httpRequestRecievedAccessFile(httpReq, path, contentType);
        }
    }

    /**
     * Makes the same checks and reply as the random-access variant, but sends a buffered
     * sequential SmbFileInputStream and does not record the response as current.
     */
    void httpRequestRecievedInputStream(HTTPRequest httpReq, String path, String contentType) {
        MyLog.i(TAG, "httpRequestRecievedInputStream >> " + path);
        long contentLength;
        InputStream contentIn = null;
        HTTPResponse httpRes = null;
        try {
            SmbFile smbFile = SmbBuilder.getSmbFile(path);
            contentLength = smbFile.length();
            contentIn = new BufferedInputStream(new SmbFileInputStream(smbFile));

            // Zero-length files and unknown types get a bad request, and the finally block still
            // closes the stream.
            if (contentLength <= 0 || contentType.length() <= 0 || contentIn == null) {
                httpReq.returnBadRequest();
                return;
            }
            httpRes = new HTTPResponse();

            httpRes.setContentType(contentType);
            httpRes.setStatusCode(200);
            httpRes.setContentLength(contentLength);
            httpRes.setContentInputStream(contentIn);

            httpReq.post(httpRes);
        } catch (Exception e) {
            MyLog.e(TAG, "play file error >> " + e.getMessage());
            httpReq.returnBadRequest();
        } finally {
            if (contentIn != null) {
                try {
                    contentIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpRes != null) {
                httpRes.stop();
            }
            System.gc();
            MyLog.i(TAG, "play finally >> ");
        }
    }

    /**
     * Opens the file read-only as an SmbRandomAccessFile and hands it to the response together
     * with the NTLM credentials and the path.
     */
    void httpRequestRecievedAccessFile(HTTPRequest httpReq, String path, String contentType) {
        MyLog.i(TAG, "httpRequestRecievedAccessFile >> " + path);
        long contentLength;
        SmbRandomAccessFile contentAccessFile = null;


        HTTPResponse httpRes = null;
        try {
            SmbFile smbFile = SmbBuilder.getSmbFile(path);
            contentLength = smbFile.length();
            contentAccessFile = new SmbRandomAccessFile(smbFile, "r");

            if (contentLength <= 0 || contentType.length() <= 0 || contentAccessFile == null) {
                httpReq.returnBadRequest();
                return;
            }
            httpRes = new HTTPResponse();

            httpRes.setContentType(contentType);
            httpRes.setStatusCode(200);
            httpRes.setContentLength(contentLength);
            httpRes.setContentAccessFile(contentAccessFile, SmbBuilder.getNtlmPasswordAuthentication(), path);

            // Recorded before post so that the next request can stop this response.
            HTTPServer.currentHttpRes = httpRes;
            httpReq.post(httpRes);
        } catch (Exception e) {
            MyLog.e(TAG, "play file error >> " + e.getMessage());
            httpReq.returnBadRequest();
        } finally {
            // Runs after post returns and on every early return or exception, so the access file
            // and the response are always closed here.
            if (contentAccessFile != null) {
                try {
                    contentAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpRes != null) {
                httpRes.stop();
            }
            System.gc();
            MyLog.i(TAG, "play finally >> ");
        }
    }
}
