package com.velrelin.yuwei.box;

import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.SmbBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import jcifs.Config;

/**
 * The box's SMB side for tests: Debian's smbd started once per JVM through stubs/samba/samba.sh on
 * a free loopback port (GlobalConsts.PORT carries it, as the app's setting allows), and the app
 * pointed at 127.0.0.1. Each test gets a fresh disk folder under the share "public".
 */
final class BoxShare {

    private static final File HOME = new File("target/samba-tests").getAbsoluteFile();

    private BoxShare() {
    }

    /** Starts Samba if needed, points the app at it and returns a new empty disk folder on the share. */
    static File disk(String name) throws Exception {
        String port = System.getProperty("box.samba.port");
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = String.valueOf(socket.getLocalPort());
            }
            samba("stop");
            samba("start", port);
            System.setProperty("box.samba.port", port);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    samba("stop");
                } catch (Exception ignored) {
                }
            }));
        }
        GlobalConsts.initIP("127.0.0.1");
        GlobalConsts.PORT = ":" + port;
        Config.setProperty("jcifs.smb.lmCompatibility", "2");
        Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
        SmbBuilder.connection(GlobalConsts.HOSTNAME, GlobalConsts.PORT, "admin", "admin");
        File disk = new File(HOME, "data/public/" + name);
        delete(disk);
        disk.mkdirs();
        return disk;
    }

    /** The box's share goes down (smbd stops) ... */
    static void down() throws Exception {
        samba("stop");
    }

    /** ... and comes back on the same port. */
    static void up() throws Exception {
        samba("start", System.getProperty("box.samba.port"));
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

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void samba(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File("stubs/samba/samba.sh").getAbsolutePath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true).inheritIO();
        builder.environment().put("SAMBA_HOME", HOME.getPath());
        int rc = builder.start().waitFor();
        if (rc != 0 && "start".equals(args[0])) {
            throw new IllegalStateException("samba.sh start failed: " + rc);
        }
    }
}
