/*
 * Checks the background update path. With Wi-Fi up and the stub update server announcing version
 * code 2, starting the updater posts an offer notification. Sending that notification's content
 * intent then downloads the announced package into the external download folder. setUp readies the
 * host service and share before building the stub server, and tearDown stops the server after each
 * test.
 */
package com.velrelin.yuwei.up;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.stub.UpdateServerStub;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UpgradeNotifierTest {

    /**
     * 400 × 1024 bytes served as yuwei-1.1.apk. The download counts as complete only when the file
     * on disk reaches exactly this length, and it must then match byte for byte.
     */
    private static final byte[] APK = UpHost.bytes(400 * 1024, 11);
    private UpdateServerStub server;

    @Before
    public void setUp() throws Exception {
        AppHost.shService();
        UpHost.share();
        // The descriptor announces app version code 2, name 1.1 and file yuwei-1.1.apk, and the
        // server serves APK as that file's content.
        server = UpHost.updateServer(new File("target/update-server"),
                "app.versionCode=2\napp.versionName=1.1\napp.file=yuwei-1.1.apk\n", "yuwei-1.1.apk", APK);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startOnWifiPostsTheOfferAndItsTapDownloadsTheApk() throws Exception {
        UpHost.wifiConnected();
        UpHost.start();
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The offer is posted after start returns, so the test pumps until notification 1001
        // appears rather than reading it at once.
        UpHost.pumpUntil(() -> shadowOf(nm).getNotification(1001) != null);
        Notification offer = shadowOf(nm).getNotification(1001);
        assertNotNull(offer);

        offer.contentIntent.send();
        String url = server.getBaseUrl() + "/files/yuwei-1.1.apk";
        File apk = new File(Environment.getExternalStorageDirectory(), "download/" + URLEncoder.encode(2 + url));
        // Both conditions are awaited together: the file can reach full length while notification
        // 101 is still shown.
        UpHost.pumpUntil(() -> apk.length() == APK.length && shadowOf(nm).getNotification(101) == null);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The file is not an APK of this app signed like it: no installer is opened.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
