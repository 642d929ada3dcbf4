package com.velrelin.yuwei.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AboutActivity;
import com.velrelin.yuwei.activity.BackupAndRestoreActivity;
import com.velrelin.yuwei.activity.BridgingWifiActivity;
import com.velrelin.yuwei.activity.ChangeLogActivity;
import com.velrelin.yuwei.activity.CommonProblemActivity;
import com.velrelin.yuwei.activity.CustomCategoryActivity;
import com.velrelin.yuwei.activity.DeviceStateActivity;
import com.velrelin.yuwei.activity.DownloadListActivity;
import com.velrelin.yuwei.activity.LoginActivity;
import com.velrelin.yuwei.activity.MoreActivity;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.activity.SettingActivity;
import com.velrelin.yuwei.activity.UpgradeActivity;
import com.velrelin.yuwei.stub.BoxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    /**
     * Replaced before every test and read by tests to see what the app asked of the box.
     */
    private BoxServer box;

    @Before
    public void startBox() throws Exception {
        // Started before any test body runs, so the requests the app makes while WebApp.start
        // shows the splash screen find something listening.
        box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
    }

    @After
    public void stopBox() {
        // Stopping after each test lets the next @Before start a fresh box on the same fixed port.
        box.stop();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so calls made one after another each
     * see only the screen their own click started. The row text is the failure message, so a row
     * that opens nothing fails on the null check and names the row.
     */
    private static void assertOpens(Activity more, String row, Class<?> screen) {
        WebApp.click(more, row);
        Intent next = shadowOf(more).getNextStartedActivity();
        assertNotNull(row, next);
        // The intent only names its target, so the class names are compared rather than the
        // classes.
        assertEquals(row, screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachRowOpensItsScreen() {
        WebApp.start();
        OtherMoreActivity other = AppHost.open(OtherMoreActivity.class);
        MoreActivity more = AppHost.open(MoreActivity.class);
        // Both screens carry the same eight rows, so each row is checked on both of them.
        for (Activity screen : new Activity[]{other, more}) {
            assertOpens(screen, "Internet (Wi-Fi bridging)", BridgingWifiActivity.class);
            assertOpens(screen, "Backup and restore", BackupAndRestoreActivity.class);
            assertOpens(screen, "Device state", DeviceStateActivity.class);
            assertOpens(screen, "Device settings", SettingActivity.class);
            assertOpens(screen, "Box downloads", DownloadListActivity.class);
            assertOpens(screen, "Custom category", CustomCategoryActivity.class);
            assertOpens(screen, "Check for upgrades", UpgradeActivity.class);
            assertOpens(screen, "About", AboutActivity.class);
        }
        // The login row is only checked on OtherMoreActivity. Its label comes from a string
        // resource rather than a literal.
        assertOpens(other, other.getString(R.string.personal_no_login), LoginActivity.class);
        WebApp.click(other, "Common problems");
        // These two screens are actually opened, not just matched by intent, so their text and
        // Back button can be tried.
        CommonProblemActivity faq = (CommonProblemActivity) AppHost.openNext(other);
        assertTrue(WebApp.shows(faq, faq.getString(R.string.web_common_problem_text)));
        WebApp.click(faq, "Back");
        // Finishing means the screen's own Back row called finish.
        assertTrue(faq.isFinishing());
        WebApp.click(other, "Change log");
        ChangeLogActivity log = (ChangeLogActivity) AppHost.openNext(other);
        WebApp.click(log, "Back");
        assertTrue(log.isFinishing());
    }

    @Test
    public void clearImageCacheAndSafetyShutdown() {
        WebApp.start();
        final OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        WebApp.click(more, "Clear image cache");
        // The latest alert dialog is the confirmation the row just raised, and its positive button
        // confirms the action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String cleared = more.getString(R.string.clear_success);
        // The success toast shows up later, so the test pumps until it appears. The expected text
        // is read first into a final local for the lambda.
        assertTrue(AppHost.pumpUntil(() -> cleared.equals(ShadowToast.getTextOfLatestToast()), 5000));

        WebApp.click(more, "Safety shutdown");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.pumpUntil(() -> box.state().isPoweredOff(), 5000));
        // Right after the box reports power-off, the screen is still open. The next line then
        // shows that it closes afterwards rather than at once.
        assertFalse(more.isFinishing());
        assertTrue(AppHost.pumpUntil(more::isFinishing, 5000));
    }

    @Test
    public void withoutTheBoxDeviceRowsOnlyExplain() {
        // NO_BOX points the app at an address where nothing listens, so every request to the box
        // is refused.
        WebApp.start(WebApp.NO_BOX);
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        WebApp.click(more, "Device state");
        // With no box, the row starts no screen. It only raises a dialog carrying the
        // device_unavailable message.
        assertEquals(null, shadowOf(more).getNextStartedActivity());
        assertEquals(more.getString(R.string.device_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
