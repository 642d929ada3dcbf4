package com.velrelin.yuwei.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.activity.SwitchActivity;
import com.velrelin.yuwei.stub.BoxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageModeTest {

    private BoxServer box;

    @Before
    public void startBox() throws Exception {
        box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
    }

    @After
    public void stopBox() {
        box.stop();
    }

    @Test
    public void switchToPcModeAndBackWaitsForTheDisksToMount() {
        WebApp.start();
        final SwitchActivity toPc = AppHost.open(SwitchActivity.class);
        WebApp.click(toPc, "PC mode");
        // Switching waits for the box and then the disks, so the limits here are 10000 rather than
        // the 5000 used elsewhere.
        assertTrue(AppHost.pumpUntil(toPc::isFinishing, 10000));
        assertEquals(1, box.state().mode);
        assertTrue(MyMainActivity.getGlobalConfig().isPcMode());

        final SwitchActivity toWifi = AppHost.open(SwitchActivity.class);
        WebApp.click(toWifi, "Wi-Fi mode");
        assertTrue(AppHost.pumpUntil(toWifi::isFinishing, 10000));
        assertEquals(0, box.state().mode);
        assertTrue(MyMainActivity.getGlobalConfig().isWirelessMode());
        // Across both switches, getMountStatus is requested exactly twice.
        assertEquals(2, mountPolls());
        AppHost.pump(100);
        // After a short pump, the latest dialog (the wait shown while switching) is no longer
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aClosedSwitchScreenStopsWaitingForTheDisks() {
        // The box starts in PC mode, and mountDelayPolls is set so that the wait for the disks
        // does not end on its own within this test.
        box.state().mode = 1;
        box.state().mountDelayPolls = 1000;
        WebApp.start();
        // The app learns the box's mode at startup, so the test waits until the config reports PC
        // mode.
        assertTrue(AppHost.pumpUntil(() -> MyMainActivity.getGlobalConfig().isPcMode(), 10000));
        final SwitchActivity toWifi = AppHost.open(SwitchActivity.class);
        WebApp.click(toWifi, "Wi-Fi mode");
        // At least one poll must have gone out before the screen is closed.
        assertTrue(AppHost.pumpUntil(() -> mountPolls() == 1, 10000));
        toWifi.finish();
        AppHost.pump(2500); // a poll already queued may still go out
        long polls = mountPolls();
        // A further 4500 with no new getMountStatus request shows the polling ended with the
        // screen.
        AppHost.pump(4500);
        assertEquals(polls, mountPolls());
    }

    private long mountPolls() {
        // An exact match, unlike the prefix count in SettingsTest.
        return box.state().getRequests().stream().filter(r -> r.equals("getMountStatus")).count();
    }

    @Test
    public void aBoxAlreadyInPcModeShowsSoAndSwitchesBackToWifi() {
        box.state().mode = 1;
        WebApp.start();
        assertTrue(AppHost.pumpUntil(() -> MyMainActivity.getGlobalConfig().isPcMode(), 10000));
        final OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        // With the box in PC mode, the more screen shows the mode_usb_label text.
        assertTrue(WebApp.shows(more, more.getString(R.string.mode_usb_label)));

        final SwitchActivity toWifi = AppHost.open(SwitchActivity.class);
        WebApp.click(toWifi, "Wi-Fi mode");
        assertTrue(AppHost.pumpUntil(toWifi::isFinishing, 10000));
        assertEquals(0, box.state().mode);
        assertTrue(MyMainActivity.getGlobalConfig().isWirelessMode());
    }

    @Test
    public void moreScreensModeRowSwitchesTheBox() {
        WebApp.start();
        final OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        // The row labelled mode_wifi_label, shown while the box is in Wi-Fi mode, switches the box
        // to PC mode (mode 1). The more screen closes itself afterwards.
        WebApp.click(more, more.getString(R.string.mode_wifi_label));
        assertTrue(AppHost.pumpUntil(more::isFinishing, 10000));
        assertEquals(1, box.state().mode);
        assertTrue(MyMainActivity.getGlobalConfig().isPcMode());
    }

    @Test
    public void aSwitchTheBoxRefusesKeepsTheMode() {
        // With no card, the box refuses the switch. The app shows the switch_fail toast and both
        // sides stay in Wi-Fi mode (0).
        box.state().cardPresent = false;
        WebApp.start();
        final SwitchActivity screen = AppHost.open(SwitchActivity.class);
        WebApp.click(screen, "PC mode");
        final String fail = screen.getString(R.string.switch_fail);
        assertTrue(AppHost.pumpUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, box.state().mode);
        assertTrue(MyMainActivity.getGlobalConfig().isWirelessMode());
    }
}
