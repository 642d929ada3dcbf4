/*
 * Drives the box firmware upgrade from the About screen. A BoxServer on port 8080 reports firmware
 * 1.9.3 and an online bridged network, and an UpdateServerStub serves an offer for V1.10.0. After
 * the offer is accepted, the firmware is downloaded into the box's Samba share under .update, its
 * MD5 is written beside it, and the box is asked to upgrade. The box records each request in
 * state().upgrades, which the tests assert on. One test serves a wrong .md5, so the check fails
 * and no upgrade is recorded. A third test offers the same version and expects only a toast.
 */
package com.velrelin.yuwei.up;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AboutActivity;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.dialog.UpgradeLoadingDialog;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.UpdateServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
public class AboutFirmwareUpdateTest {

    /**
     * 307200 bytes (300 * 1024, seed 5), rebuilt identically on each run for the byte-for-byte
     * comparison on the share.
     */
    private static final byte[] FIRMWARE = UpHost.bytes(300 * 1024, 5);
    /**
     * The offered name V1.10.0 against the box's 1.9.3 only counts as newer if the parts are
     * compared as numbers (10 > 9). As plain strings, "1.10.0" sorts before "1.9.3".
     */
    private static final String OFFER = "firmware.versionName=V1.10.0\nfirmware.device=PD4000\nfirmware.file=fw-1.10.0.bin\n";
    private File share;
    private BoxServer box;
    private UpdateServerStub server;

    @Before
    public void setUp() throws Exception {
        AppHost.shService();
        share = UpHost.share();
        box = new BoxServer().start(8080);
        // a box running firmware 1.9.3, bridged to a network with internet
        box.state().fwver = "1.9.3";
        box.state().wdsSsid = "HomeNet";
        box.state().wdsOnline = true;
        // The box reads and writes the same folder that share() emptied, so files the app copies
        // to the share can be checked on disk.
        box.state().setShareRoot(share);
    }

    @After
    public void tearDown() {
        server.stop();
        // box is null if setUp failed before BoxServer started, so it is only stopped when it was
        // created.
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void newerFirmwareIsDownloadedWithItsMd5CopiedToTheBoxAndTheBoxUpgrades() throws Exception {
        server = UpHost.updateServer(new File("target/update-server"), OFFER, "fw-1.10.0.bin", FIRMWARE);
        AboutActivity about = openAbout();
        // The box reports 1.9.3 and the screen shows it with a leading V.
        assertEquals("V1.9.3", ((TextView) about.findViewById(R.id.tv_firmware_version_value)).getText().toString());

        TextView loading = acceptOffer(about);
        // Waits only for the prefix, then the next assertion checks the full
        // verification-success-upgrading text and prints the actual text on failure.
        UpHost.pumpUntil(() -> loading.getText().toString().startsWith("校验成功"));
        assertTrue(loading.getText().toString(), loading.getText().toString().startsWith("校验成功，正在升级"));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(share, ".update/firmware.bin").toPath()));
        String md5 = UpdateServerStub.md5(new File(share, ".update/firmware.bin"));
        assertTrue(new String(Files.readAllBytes(new File(share, ".update/firmware.md5").toPath()),
                StandardCharsets.UTF_8).startsWith(md5));
        // Exactly one upgrade request, naming firmware.bin and the MD5 computed from the file on
        // the share, so the box got the hash of the bytes actually written.
        assertEquals(Collections.singletonList("firmware.bin " + md5), box.state().upgrades);
    }

    @Test
    public void firmwareWhoseMd5DoesNotMatchIsRefusedByTheBox() throws Exception {
        // An extra .md5 file whose hash cannot be the real MD5 of FIRMWARE, so verification must
        // fail.
        server = UpHost.updateServer(new File("target/update-server"), OFFER, "fw-1.10.0.bin", FIRMWARE,
                "fw-1.10.0.bin.md5", "0123456789abcdef0123456789abcdef  fw-1.10.0.bin\n".getBytes(StandardCharsets.UTF_8));
        AboutActivity about = openAbout();
        acceptOffer(about);
        UpHost.pumpUntil(() -> "校验失败，升级失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("校验失败，升级失败", ShadowToast.getTextOfLatestToast());
        // Nothing reached the box's upgrade list, which shows the refusal happened before any
        // upgrade request.
        assertEquals(Collections.emptyList(), box.state().upgrades);
    }

    @Test
    public void firmwareOfTheSameVersionIsNotOffered() throws Exception {
        server = UpHost.updateServer(new File("target/update-server"),
                OFFER.replace("V1.10.0", "V1.9.3"), "fw-1.10.0.bin", FIRMWARE);
        AboutActivity about = openAbout();
        about.findViewById(R.id.rl_firmware_version).performClick();
        UpHost.pumpUntil(() -> "当前版本已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("当前版本已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    /** The app started against the box, then More -> About. */
    private AboutActivity openAbout() {
        UpHost.start();
        // The firmware row needs the box connection and the bridged network name from the box's
        // state, so About is opened only once both are known.
        UpHost.pumpUntil(() -> MyMainActivity.getGlobalConfig().connectedWireless
                && MyMainActivity.getGlobalConfig().bridgingSSID != null);
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        UpHost.clickText(more.getWindow().getDecorView(), more.getString(R.string.web_more_about));
        return (AboutActivity) UpHost.next(more);
    }

    /** Taps the firmware row, accepts the offer and returns the progress text. */
    private TextView acceptOffer(AboutActivity about) {
        about.findViewById(R.id.rl_firmware_version).performClick();
        UpHost.pumpUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.ui_about_has_update) + "V1.10.0",
                ((TextView) offer.findViewById(R.id.alert_msg)).getText().toString());
        offer.findViewById(R.id.alert_positive).performClick();
        // The same loading dialog instance the app shows is fetched, and its message view is
        // returned for the caller to poll.
        return (TextView) UpgradeLoadingDialog.getInstance(about).findViewById(R.id.tv_upgrade_loading_msg);
    }
}
