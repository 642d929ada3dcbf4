package com.velrelin.yuwei.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BrowseShareTest {

    private BoxApp app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void browseTheShareFromListingIndexAndCacheThenFindTheBoxAgainByUdp() throws Exception {
        app = BoxApp.box();
        BoxShare.write(app.disk, "notes.txt", "n");
        BoxShare.write(app.disk, "Docs/manual.pdf", "pdf");
        BoxShare.write(app.disk, "Music/song.mp3", "mp3");
        BoxShare.write(app.disk, "Music/new.mp3", "mp3");
        app.start();
        Activity list = app.openDisk("All files");
        List<String> root = BoxApp.texts(list);
        assertTrue(root.containsAll(java.util.Arrays.asList("sda1", "Docs", "Music", "notes.txt")));

        // entering a folder asks the box to rebuild its .filelist index, which is then read
        BoxApp.tap(list, "Music");
        AppHost.pump(1500);
        assertTrue(app.box.state().getRequests().contains("filelistUpdate?filepath=/media/sda1/Music&isrec=2"));
        assertTrue(BoxApp.texts(list).containsAll(java.util.Arrays.asList("song.mp3", "new.mp3")));

        // back at the disk's root the list comes from the phone's cache, so a new file is not seen
        BoxShare.write(app.disk, "later.txt", "l");
        list.findViewById(R.id.back_text).performClick();
        AppHost.pump(1500);
        assertTrue(BoxApp.texts(list).contains("notes.txt"));
        assertFalse(BoxApp.texts(list).contains("later.txt"));
        // until the user pulls the list down
        BoxApp.pull(list.findViewById(R.id.file_listview));
        assertTrue(BoxApp.until(5000, () -> BoxApp.texts(list).contains("later.txt")));
        assertTrue(app.box.state().getRequests().contains("filelistUpdate?filepath=/media/sda1/&isrec=0"));

        // the phone rejoined Wi-Fi and the app lost the box (as MyMainActivity.onWifiChange does):
        // it looks at an address where nothing answers, and finds the box again by UDP, each time
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        Shadows.shadowOf((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        for (int lost = 0; lost < 5; lost++) {
            GlobalConsts.initIP("127.0.0.2");
            MyMainActivity.getGlobalConfig().reset();
            BoxApp.pull(list.findViewById(R.id.file_listview));
            assertTrue(BoxApp.until(10000, () -> MyMainActivity.getGlobalConfig().connectedWireless));
            AppHost.pump(500);
            assertEquals("127.0.0.1", GlobalConsts.HOSTNAME);
        }
        assertTrue(MyMainActivity.getGlobalConfig().connectedWireless);
        assertTrue(BoxApp.texts(list).containsAll(java.util.Arrays.asList("Docs", "Music", "later.txt", "notes.txt")));
    }
}
