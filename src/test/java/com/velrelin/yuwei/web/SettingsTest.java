package com.velrelin.yuwei.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SettingActivity;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.BoxState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BoxServer box;

    @Before
    public void startBox() throws Exception {
        box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
    }

    @After
    public void stopBox() {
        box.stop();
    }

    /** From the settings tab, as a user opens it; waits until the box's SSID and key are shown. */
    private SettingActivity openSettings() {
        MyMainActivity main = WebApp.start();
        main.findViewById(R.id.rl_setting_device_setting).performClick();
        final SettingActivity settings = (SettingActivity) AppHost.openNext(main);
        // If the password switch never turns on within the limit, the assert fails before any test
        // step runs.
        assertTrue(AppHost.pumpUntil(() -> ((Switch) settings.findViewById(R.id.pass_switch)).isChecked(), 5000));
        return settings;
    }

    /**
     * setText goes through the normal EditText path, so any text watchers the screen set up still
     * fire.
     */
    private static void type(SettingActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    /**
     * Matching is by prefix, so logged entries that carry more after the endpoint name still
     * count.
     */
    private long count(String endpoint) {
        return box.state().getRequests().stream().filter(r -> r.startsWith(endpoint)).count();
    }

    @Test
    public void settingsChangeTheBoxsSsidAndKey() {
        final SettingActivity settings = openSettings();
        assertEquals("YUWEI-BOX", WebApp.text(settings, R.id.edt_ssid));
        // Opening the screen asks for the SSID exactly once.
        assertEquals(1, count("getSSID"));

        // A non-ASCII SSID checks that the name reaches the box unchanged, as the assert on
        // state.ssid below confirms.
        type(settings, R.id.edt_ssid, "书房的盒子");
        // This is the key the box holds at the start of these tests. The refused-change test gets
        // its failure by changing the box's key away from it.
        type(settings, R.id.edt_password_old, "12345678");
        type(settings, R.id.edt_password_new, "newpass99");
        type(settings, R.id.edt_password_confirm, "newpass99");
        WebApp.click(settings, "Save");

        final String saved = settings.getString(R.string.setting_ssid_success_message);
        // The dialog is checked for null first, because none may exist yet on the early pumps.
        assertTrue(AppHost.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && saved.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
        BoxState state = box.state();
        assertEquals("书房的盒子", state.ssid);
        assertEquals("newpass99", state.wifiKey);
        // Setting a key also leaves the box in WPA security mode.
        assertEquals("WPA", state.secMode);
    }

    @Test
    public void shortOrEmptyPasswordsAndARefusedChangeLeaveTheBoxAlone() {
        SettingActivity settings = openSettings();
        type(settings, R.id.edt_password_old, "12345678");
        // Both the empty password and "short12" (7 characters) get the length toast, while
        // "newpass99" (9 characters) is accepted elsewhere. So the lower bound the screen enforces
        // lies between 8 and 9.
        for (String password : new String[]{"", "short12"}) {
            type(settings, R.id.edt_password_new, password);
            type(settings, R.id.edt_password_confirm, password);
            WebApp.click(settings, "Save");
            assertEquals(settings.getString(R.string.setting_wifi_password_length), ShadowToast.getTextOfLatestToast());
        }
        // Rejected passwords are caught on the phone, so no setWifiKeyAndSSID request reaches the
        // box.
        assertEquals(0, count("setWifiKeyAndSSID"));

        // someone changed the key on the box meanwhile: the box refuses the old one
        box.state().wifiKey = "otherkey1";
        // A valid new password now gets past the length check. The request is sent exactly once
        // and the box answers with a refusal, which the screen reports with the modify_fail toast.
        type(settings, R.id.edt_password_new, "newpass99");
        type(settings, R.id.edt_password_confirm, "newpass99");
        WebApp.click(settings, "Save");
        assertTrue(AppHost.pumpUntil(() -> count("setWifiKeyAndSSID") == 1
                && settings.getString(R.string.modify_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the refusal, neither the SSID nor the key on the box has changed.
        assertEquals("YUWEI-BOX", box.state().ssid);
        assertEquals("otherkey1", box.state().wifiKey);
    }

    @Test
    public void settingsSetChargeCurrentPowerOffTimeAndNas() throws Exception {
        MyMainActivity main = WebApp.start();
        main.findViewById(R.id.rl_setting_device_setting).performClick();
        // Unlike AppHost.openNext, this keeps the ActivityController, so the test can pause and
        // resume the screen.
        ActivityController<SettingActivity> controller = WebApp.openNextController(main);
        final SettingActivity settings = controller.get();
        // The three setting rows only become visible once the box's values are loaded, so the test
        // waits for all three.
        assertTrue(AppHost.pumpUntil(() -> settings.findViewById(R.id.current_layout).getVisibility() == View.VISIBLE
                && settings.findViewById(R.id.power_layout).getVisibility() == View.VISIBLE
                && settings.findViewById(R.id.nas_layout).getVisibility() == View.VISIBLE, 5000));
        assertTrue(WebApp.text(settings, R.id.current_view).endsWith(": 450mA"));
        assertTrue(WebApp.text(settings, R.id.power_view).endsWith(": 30"));
        assertTrue(((Switch) settings.findViewById(R.id.nas_switch)).isChecked());

        SeekBar current = settings.findViewById(R.id.current_seekbar);
        // The seek bar's progress is not the mA value: dragging it to 8 is expected to give 780
        // mA. So the loaded progress is kept for restoring 450 later.
        int loadedCurrent = current.getProgress();
        drag(current, 8);
        drag((SeekBar) settings.findViewById(R.id.power_seekbar), 10);
        ((Switch) settings.findViewById(R.id.nas_switch)).setChecked(false);
        // The box's values are only checked after this pause, which is where the screen is
        // expected to send them.
        controller.pause();

        final BoxState state = box.state();
        assertTrue(AppHost.pumpUntil(() -> state.chargeCurrent == 780 && state.autoPowerOffTime == 10 && !state.nasOn, 5000));

        // back on the screen, each setting is put back to the value it was loaded with
        controller.resume();
        // Dragging back to the remembered progress, rather than to a number, must yield 450 mA on
        // the box again.
        drag(current, loadedCurrent);
        drag((SeekBar) settings.findViewById(R.id.power_seekbar), 30);
        ((Switch) settings.findViewById(R.id.nas_switch)).setChecked(true);
        controller.pause();
        assertTrue(AppHost.pumpUntil(() -> state.chargeCurrent == 450 && state.autoPowerOffTime == 30 && state.nasOn, 5000));
    }

    /**
     * Calls the listener as a touch drag would, in start, change, stop order. setProgress alone
     * reports the change with fromUser false, so the extra onProgressChanged call marks it as made
     * by the user. Code that only acts in onStopTrackingTouch runs too.
     */
    private static void drag(SeekBar seekBar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void closeSwitchTurnsTheBoxOffAndLeavesTheApp() {
        SettingActivity settings = openSettings();
        ((Switch) settings.findViewById(R.id.close_switch)).setChecked(true);
        // Checking the close switch raises a confirmation, and its positive button goes ahead with
        // the power-off.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both must hold: the box is powered off and the settings screen is closing.
        assertTrue(AppHost.pumpUntil(() -> box.state().isPoweredOff() && settings.isFinishing(), 5000));
    }

    @Test
    public void settingsWithTheBoxGoneStayLocked() {
        MyMainActivity main = WebApp.start();
        // The main screen loaded while the box was reachable. Only the settings screen is opened
        // after the address is moved to one where nothing answers.
        WebApp.loseBox();
        main.findViewById(R.id.rl_setting_device_setting).performClick();
        SettingActivity settings = (SettingActivity) AppHost.openNext(main);
        // With no reply to wait for, a fixed pump gives the failed load time to finish before the
        // fields are checked.
        AppHost.pump(1000);
        assertFalse(settings.findViewById(R.id.edt_ssid).isEnabled());
        assertFalse(settings.findViewById(R.id.pass_switch).isEnabled());
        assertEquals("", WebApp.text(settings, R.id.edt_ssid));
    }
}
