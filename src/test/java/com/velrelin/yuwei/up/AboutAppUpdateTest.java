/*
 * Drives the app's self-update from the About screen against an UpdateServerStub that serves
 * update.properties and an APK. Each test builds the server folder, opens About through the More
 * screen, taps the update row and pumps the main looper until a dialog, toast or started activity
 * shows up. A newer version code leads to an offer dialog, then a download and an install intent.
 * An equal version code leads only to a toast. The server field is set in each test and stopped in
 * tearDown.
 */
package com.velrelin.yuwei.up;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AboutActivity;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.stub.UpdateServerStub;
import com.velrelin.yuwei.util.FileTools;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutAppUpdateTest {

    /**
     * 204800 random bytes (200 * 1024, seed 7) that are identical on every run, so the downloaded
     * file can be compared byte for byte with what the server served.
     */
    private static final byte[] APK = UpHost.bytes(200 * 1024, 7);
    private UpdateServerStub server;

    @Before
    public void setUp() throws Exception {
        AppHost.shService();
        UpHost.share();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Version code 2 is above the installed build, whose version name the About screen shows
        // as 1.0. The app.file entry names the file that is written with the APK bytes.
        server = UpHost.updateServer(new File("target/update-server"),
                "app.versionCode=2\napp.versionName=1.1\napp.file=yuwei-1.1.apk\n", "yuwei-1.1.apk", APK);
        AboutActivity about = openAbout();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());

        about.findViewById(R.id.rl_check_update).performClick();
        // The latest dialog may be some other dialog, so the wait also requires the offer layout's
        // alert_msg view before it reads the message.
        UpHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.ui_about_has_update) + "1.1",
                ((TextView) offer.findViewById(R.id.alert_msg)).getText().toString());
        offer.findViewById(R.id.alert_positive).performClick();

        // The download runs in the background, so the test keeps pumping until an activity start
        // is queued instead of checking right after the click.
        UpHost.pumpUntil(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through a content URI rather than a file path, and the next
        // assertion checks that the cached file holds the served bytes exactly.
        assertEquals("content", install.getData().getScheme());
        assertArrayEquals(APK, Files.readAllBytes(new File(FileTools.update_cache, "yuwei-1.1.apk").toPath()));
    }

    @Test
    public void sameVersionCodeIsNotOffered() throws Exception {
        // Version code 1 is taken to equal the installed build, so no offer is expected.
        server = UpHost.updateServer(new File("target/update-server"),
                "app.versionCode=1\napp.versionName=1.0\napp.file=yuwei-1.0.apk\n", "yuwei-1.0.apk", APK);
        AboutActivity about = openAbout();
        about.findViewById(R.id.rl_check_update).performClick();
        UpHost.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前版本已是最新版本", ShadowToast.getTextOfLatestToast());
        // Passes when no dialog was shown, when the last one is closed, or when it is not the
        // offer layout (no alert_msg view).
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg) == null);
    }

    /** More -> About, as the user goes. */
    private AboutActivity openAbout() {
        // start() runs the splash and the main screen first, so About opens with the same state a
        // user would have.
        UpHost.start();
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        UpHost.clickText(more.getWindow().getDecorView(), more.getString(R.string.web_more_about));
        return (AboutActivity) UpHost.next(more);
    }
}
