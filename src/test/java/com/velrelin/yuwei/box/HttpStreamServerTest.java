/*
 * Starts the box and the app up to the storage tab, then checks the second stream server that the
 * main screen starts. That server's address and port are read from HttpUtil. Share files are
 * served under "/smb=" with a path from the share root: a whole file gives 200 with a type from
 * the extension, and a Range gives 206. A percent-encoded '&' stays part of the file name, a plain
 * '&' begins parameters, and any other path is answered with 400.
 */
package com.velrelin.yuwei.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrelin.yuwei.stream.HTTPService;
import com.velrelin.yuwei.stream.HttpUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpStreamServerTest {

    private BoxApp app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void theAppsSecondStreamServerServesShareFilesWithRanges() throws Exception {
        // The box is created before the files are written; start() then opens the app, which sees
        // them.
        app = BoxApp.box();
        BoxShare.write(app.disk, "Music/my song.mp3", "0123456789");
        BoxShare.write(app.disk, "Music/Tom & Jerry.mp3", "cartoon");
        app.start();
        // the main screen started HTTPService, whose server published its address
        assertTrue(HTTPService.isStatus());
        String base = "http://" + HttpUtil.IP + ":" + HttpUtil.PORT;
        assertEquals("127.0.0.1", HttpUtil.IP);
        // The space in the name is sent as %20 and must be decoded before the share lookup.
        String url = base + "/smb=/sda1/Music/my%20song.mp3";

        HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, whole.getResponseCode());
        assertEquals("audio/mpeg", whole.getContentType());
        assertEquals("0123456789", BoxShare.body(whole));
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        part.setRequestProperty("Range", "bytes=3-5");
        // Bytes 3 to 5 of the ten-byte file are "345", with a Content-Range total of 10.
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 3-5/10", part.getHeaderField("Content-Range"));
        assertEquals("345", BoxShare.body(part));
        // an encoded '&' is part of the name, a plain one starts the player's parameters
        HttpURLConnection amp = (HttpURLConnection) new URL(base + "/smb=/sda1/Music/Tom%20%26%20Jerry.mp3&t=0").openConnection();
        assertEquals(200, amp.getResponseCode());
        assertEquals("cartoon", BoxShare.body(amp));
        assertEquals(400, ((HttpURLConnection) new URL(base + "/other").openConnection()).getResponseCode());
    }
}
