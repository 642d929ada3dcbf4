/*
 * Checks the device-state screen opened from More. Once the box stub answers, the screen shows
 * serial, battery, MAC, storage and version fields and stores the box's identity in shared
 * preferences. With the box gone, it falls back to the identity already stored. WebApp.start runs
 * first in both tests, because the main screen stores the identity that the second test reads
 * back.
 */
package com.velrelin.yuwei.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.DeviceStateActivity;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.BoxState;
import com.velrelin.yuwei.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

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
    public void deviceStateShowsTheBoxsBatterySpaceAndIdentity() {
        BoxState state = box.state();
        // Set before WebApp.start so the first answer already carries these values.
        state.sn = "SN-TEST-7";
        state.batteryLevel = 64;
        WebApp.start();
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        WebApp.click(more, "Device state");
        final DeviceStateActivity screen = (DeviceStateActivity) AppHost.openNext(more);

        // Waits until the serial, battery, MAC and space bar are all filled in before checking any
        // exact value.
        assertTrue(AppHost.pumpUntil(() -> WebApp.text(screen, R.id.sn).equals("SN-TEST-7")
                && WebApp.text(screen, R.id.battery_textView).length() > 0
                && WebApp.text(screen, R.id.mac).length() > 0
                && screen.findViewById(R.id.space_bar).getVisibility() == View.VISIBLE, 5000));
        assertEquals("PD4000", WebApp.text(screen, R.id.product_type));
        assertEquals("1.2.3", WebApp.text(screen, R.id.firmware_version));
        assertEquals("1.0", WebApp.text(screen, R.id.hardware_version));
        assertEquals(state.mac, WebApp.text(screen, R.id.mac));
        // Battery level 64 is expected as 0.64 passed through the app's own percent formatter, so
        // the test follows that format.
        assertEquals(StringUtils.formetPercent(0.64), WebApp.text(screen, R.id.battery_textView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.charging_textView).getVisibility());
        // Sizes are compared after formatting byte counts: 31250000 × 1024 total and 7812500 ×
        // 1024 used, a quarter of the total.
        assertEquals(StringUtils.formetFileSize(31250000L * 1024), WebApp.text(screen, R.id.space_total));
        assertEquals(StringUtils.formetFileSize(7812500L * 1024), WebApp.text(screen, R.id.space_used));
        // what the screen stored is what the main screen stored: the box's identity
        assertEquals("1.2.3", SharedPreferencesHelper.getFirmwareVersion(screen));
        assertEquals("SN-TEST-7", SharedPreferencesHelper.getProductSn(screen));
    }

    @Test
    public void deviceStateWithTheBoxGoneKeepsTheStoredIdentity() {
        WebApp.start();
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        // The box is lost only after More has opened, so the main screen has already stored the
        // identity.
        WebApp.loseBox();
        WebApp.click(more, "Device state");
        final DeviceStateActivity screen = (DeviceStateActivity) AppHost.openNext(more);
        // There is no answer to wait for, so a fixed 1 s pump lets any request to the missing box
        // fail first.
        AppHost.pump(1000);

        assertEquals(box.state().sn, WebApp.text(screen, R.id.sn));
        assertEquals("1.2.3", WebApp.text(screen, R.id.firmware_version));
        // Without the box, the MAC stays empty and the space bar invisible, while the serial and
        // firmware come from storage.
        assertEquals("", WebApp.text(screen, R.id.mac));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.space_bar).getVisibility());
    }
}
