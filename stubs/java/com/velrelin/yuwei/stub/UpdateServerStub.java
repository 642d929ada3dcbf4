/*
 * Plain stand-in of the update server (the app's update host can't be had here): a small HTTP
 * server on 127.0.0.1 that answers from the files of one folder:
 *   update.properties   app.versionCode, app.versionName, app.file (e.g. app.apk),
 *                       firmware.versionName ("V1.2.3"), firmware.device (product type), firmware.file
 *   the app and firmware files named there.
 * It serves
 *   /                                   200 (the upgrade wizard's internet probe)
 *   /update/app/android_version.xml     version XML read by RequestDataFromWeb (About, app)
 *   /update/firmware/version.xml        version XML with url and urlMd5 (About, firmware)
 *   /update/app/version.json            {versionCode, versionName, url} (wizard, notifier)
 *   /update/firmware/version.json       {deviceType, versionName, url} (wizard, ?device=<type>)
 *   /files/<name>                       the file; /files/<name>.md5 its MD5 (hex, then the name)
 * Anything that is missing is a 404. Point the app at it with GlobalConsts.Server.init(getBaseUrl()).
 */
package com.velrelin.yuwei.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

import fi.iki.elonen.NanoHTTPD;

public class UpdateServerStub extends NanoHTTPD {
    private final File dir;

    public UpdateServerStub(int port, File dir) {
        super("127.0.0.1", port);
        this.dir = dir;
    }

    /** Starts on port (0 = any free port) serving dir. */
    public static UpdateServerStub start(int port, File dir) throws IOException {
        UpdateServerStub server = new UpdateServerStub(port, dir);
        server.start(SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            Properties info = new Properties();
            File props = new File(dir, "update.properties");
            if (props.exists()) {
                InputStream in = new FileInputStream(props);
                info.load(in);
                in.close();
            }
            String base = getBaseUrl() + "/files/";
            String app = info.getProperty("app.file");
            String firmware = info.getProperty("firmware.file");
            boolean hasApp = app != null && new File(dir, app).isFile();
            boolean hasFirmware = firmware != null && new File(dir, firmware).isFile();
            if ("/".equals(uri)) {
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "online");
            } else if ("/update/app/android_version.xml".equals(uri) && hasApp) {
                return xml("<versionCode>" + info.getProperty("app.versionCode") + "</versionCode>"
                        + "<versionName>" + info.getProperty("app.versionName") + "</versionName>"
                        + "<url>" + base + app + "</url>");
            } else if ("/update/firmware/version.xml".equals(uri) && hasFirmware) {
                return xml("<versionName>" + info.getProperty("firmware.versionName") + "</versionName>"
                        + "<url>" + base + firmware + "</url>"
                        + "<urlMd5>" + base + firmware + ".md5</urlMd5>");
            } else if ("/update/app/version.json".equals(uri) && hasApp) {
                return json("{\"versionCode\":" + Integer.parseInt(info.getProperty("app.versionCode"))
                        + ",\"versionName\":\"" + info.getProperty("app.versionName")
                        + "\",\"url\":\"" + base + app + "\"}");
            } else if ("/update/firmware/version.json".equals(uri) && hasFirmware) {
                return json("{\"deviceType\":\"" + info.getProperty("firmware.device")
                        + "\",\"versionName\":\"" + info.getProperty("firmware.versionName")
                        + "\",\"url\":\"" + base + firmware + "\"}");
            } else if (uri.startsWith("/files/") && uri.indexOf('/', 7) < 0) {
                String name = uri.substring(7);
                File file = new File(dir, name);
                if (file.isFile()) {
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                            new FileInputStream(file), file.length());
                }
                File source = new File(dir, name.replaceAll("\\.md5$", ""));
                if (name.endsWith(".md5") && source.isFile()) {
                    return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT,
                            md5(source) + "  " + source.getName() + "\n");
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found: " + uri);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private static Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><update>" + body + "</update>");
    }

    private static Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }

    /** Lower-case hex MD5 of a file, 32 digits. */
    public static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            digest.update(buffer, 0, n);
        }
        in.close();
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** java ... UpdateServerStub PORT DIR */
    public static void main(String[] args) throws Exception {
        UpdateServerStub server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server stand-in on " + server.getBaseUrl() + " serving " + args[1]);
        Thread.currentThread().join();
    }
}
