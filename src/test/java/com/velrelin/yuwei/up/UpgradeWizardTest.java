/*
 * Drives the upgrade wizard opened from the More screen against two stubs: an update server
 * offering an app and a PD4000 firmware, and a box server on port 8080 whose share root is a local
 * folder. setUp puts Wi-Fi and the connected state in place before More opens. Each test then
 * opens the wizard through openWizard, which waits for the firmware prompt, and confirms or closes
 * it. The tests check where each package lands, what the box is asked to install, which toast
 * follows each box status, and that no firmware URL stays stored once More has passed the package
 * on.
 */
package com.velrelin.yuwei.up;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.activity.UpgradeActivity;
import com.velrelin.yuwei.dao.ProductInfoDao;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.UpdateServerStub;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeWizardTest {

    private static final byte[] APK = UpHost.bytes(250 * 1024, 3);
    private static final byte[] FIRMWARE = UpHost.bytes(350 * 1024, 4);
    private File share;
    private BoxServer box;
    private UpdateServerStub server;
    private OtherMoreActivity more;

    @Before
    public void setUp() throws Exception {
        AppHost.shService();
        share = UpHost.share();
        // The box stub listens on 8080 and serves the share folder, which is where the firmware is
        // expected under .update.
        box = new BoxServer().start(8080);
        box.state().setShareRoot(share);
        // The descriptor lists an app entry and a firmware entry, each naming its file, and both
        // files are served with the given contents.
        server = UpHost.updateServer(new File("target/update-server"),
                "app.versionCode=2\napp.versionName=1.1\napp.file=yuwei-1.1.apk\n"
                        + "firmware.versionName=V1.10.0\nfirmware.device=PD4000\nfirmware.file=fw-1.10.0.bin\n",
                "yuwei-1.1.apk", APK, "fw-1.10.0.bin", FIRMWARE);
        UpHost.wifiConnected();
        UpHost.startConnected();
        more = AppHost.open(OtherMoreActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
        // Guards against setUp having failed before the box was assigned.
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void wizardDownloadsAppAndFirmwareAndTheBoxUpgrades() throws Exception {
        UpgradeActivity wizard = openWizard();
        Dialog body = wizardDialog();
        // By the time the firmware prompt is up, both downloads have finished, so the dialog's two
        // tip fields already show success.
        assertEquals(wizard.getString(R.string.upgrade_app_download_success), text(body, R.id.app_version_tip));
        assertEquals(wizard.getString(R.string.upgrade_firmware_download_success), text(body, R.id.firmware_version_tip));
        File downloads = new File(Environment.getExternalStorageDirectory(), "download");
        // Here the app package is stored under the URL-encoded file URL alone, without the
        // version-code prefix seen in the notifier test.
        assertArrayEquals(APK, Files.readAllBytes(new File(downloads,
                URLEncoder.encode(server.getBaseUrl() + "/files/yuwei-1.1.apk")).toPath()));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(share, ".update/fw-1.10.0.bin").toPath()));

        UpHost.confirm();
        UpHost.awaitDialog(wizard.getString(R.string.upgrade_firmware_exit_tip));
        // The box stub records each upgrade request as the file name plus the MD5 of the pushed
        // file. A single matching entry therefore proves one push of exactly these bytes.
        assertEquals(Collections.singletonList("fw-1.10.0.bin " + UpdateServerStub.md5(new File(share,
                ".update/fw-1.10.0.bin"))), box.state().upgrades);
        // The firmware is not left in the phone's download folder; it lives only in the share.
        assertFalse(new File(downloads, "fw-1.10.0.bin").exists());
        UpHost.confirm();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void closingTheWizardLeavesTheFirmwareToMoreWhichHandsItToTheBox() throws Exception {
        UpgradeActivity wizard = openWizard();
        ((AlertDialog) wizardDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pumpUntil(wizard::isDestroyed, 5000);
        UpHost.awaitDialog(more.getString(R.string.upgrade_firmware_tip));
        UpHost.confirm();
        UpHost.awaitDialog(more.getString(R.string.upgrade_firmware_exit_tip));
        assertEquals(1, box.state().upgrades.size());
        ProductInfoDao dao = new ProductInfoDao(more);
        // Once More has handed the firmware to the box, no URL for PD4000 remains stored.
        assertNull(dao.getUrl("PD4000"));
        dao.closeDb();
    }

    @Test
    public void eachUpgradeStatusOfTheBoxIsToldToTheUser() throws Exception {
        // 2 (upgrading) is the first test; -1 and -2 take the path of -3 with their own text
        int[] statuses = {-3, 1, 9};
        // messages[i] is the toast expected for statuses[i]: -3 gives the check text, 1 the
        // version text and 9 the error text.
        int[] messages = {R.string.upgrade_firmware_message_check, R.string.upgrade_firmware_message_version,
                R.string.upgrade_firmware_message_error};
        for (int i = 0; i < statuses.length; i++) {
            box.state().upgradeStatus = statuses[i];
            UpgradeActivity wizard = openWizard();
            UpHost.confirm();
            String message = wizard.getString(messages[i]);
            // The toast comes only after the box answers, so the loop pumps for the expected text
            // first. The assertion message names the status that failed.
            UpHost.pumpUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("status " + statuses[i], message, ShadowToast.getTextOfLatestToast());
            // "cancel" drops the package, so More has nothing to push and the next round starts afresh
            ((AlertDialog) wizardDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.pumpUntil(wizard::isDestroyed, 5000);
            // Clears the recorded dialogs so that wizardDialog, in the next round, searches only
            // the new wizard's dialogs.
            ShadowDialog.reset();
        }
    }

    /** More -> Check for upgrades, until the firmware prompt is up. */
    private UpgradeActivity openWizard() {
        UpHost.clickText(more.getWindow().getDecorView(), more.getString(R.string.web_more_check_upgrade));
        UpgradeActivity wizard = (UpgradeActivity) UpHost.next(more);
        UpHost.awaitDialog(wizard.getString(R.string.upgrade_firmware_tip));
        return wizard;
    }

    /**
     * Picks the shown dialog that contains checking_view, which singles out the wizard's layout
     * among other dialogs such as the firmware prompt. Fails the test if no such dialog is up.
     */
    private static Dialog wizardDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.checking_view) != null) {
                return dialog;
            }
        }
        throw new AssertionError("the wizard's dialog is not up");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
