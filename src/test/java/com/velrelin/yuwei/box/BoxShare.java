package com.velrelin.yuwei.box;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.activity.SmbBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The box's SMB side for tests: Debian's smbd started once per JVM through stubs/samba/samba.sh on
 * a free loopback port (GlobalConsts.PORT carries it, as the app's setting allows), and the app
 * pointed at 127.0.0.1. Each test gets a fresh disk folder under the share "public".
 */
final class BoxShare {

    private BoxShare() {
    }

    /** Starts Samba if needed, points the app at it and returns a new empty disk folder on the share. */
    static File disk(String name) throws Exception {
        File disk = new File(AppHost.sambaShare(), name);
        AppHost.delete(disk);
        disk.mkdirs();
        return disk;
    }

    /** The box's share goes down (smbd stops) ... */
    static void down() throws Exception {
        AppHost.samba("stop");
    }

    /** ... and comes back on the same port. */
    static void up() throws Exception {
        AppHost.samba("start", System.getProperty("box.samba.port"));
    }

    /** The files that the share's smbd holds open, as smbstatus lists them. */
    static String openFiles() throws Exception {
        File conf = new File(AppHost.sambaShare(), "../../run/smb.conf");
        Process smbstatus = new ProcessBuilder("smbstatus", "-L", "-s", conf.getCanonicalPath()).redirectErrorStream(true).start();
        String out = new Scanner(smbstatus.getInputStream()).useDelimiter("\\A").next();
        if (smbstatus.waitFor() != 0) {
            throw new IllegalStateException(out);
        }
        return out;
    }

    /** A GET of url, asking for this Range when it is not null. */
    static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    static File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** smb:// URL of a path below the share root, as the app builds it. */
    static String smb(String relative) {
        return SmbBuilder.insertSmbPrefix("/" + relative);
    }
}
