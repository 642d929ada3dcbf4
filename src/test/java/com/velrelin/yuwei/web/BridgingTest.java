/*
 * Exercises the bridging screen, where the phone asks the box to join another Wi-Fi network,
 * against a box stub on its default port. Each test opens the screen from the main settings tab or
 * by intent and usually waits for the box's network list. It then works a row's Connect dialog:
 * connect locates the row by its SSID through findRow and returns the dialog, and typePassword
 * fills it in. The tests cover a successful bridge and its exit, password length rules and a
 * refusal, the wired-address notice, and the pick-only mode used when adding a device.
 */
package com.velrelin.yuwei.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.BridgingWifiActivity;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.BoxState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BridgingTest {

    private BoxServer box;

    @Before
    public void startBox() throws Exception {
        box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
    }

    @After
    public void stopBox() {
        box.stop();
    }

    /** From the settings tab's "connect" row, as a user opens it; waits for the box's network list. */
    private BridgingWifiActivity openBridging(boolean waitForList) {
        MyMainActivity main = WebApp.start();
        main.findViewById(R.id.rl_setting_connect).performClick();
        final BridgingWifiActivity screen = (BridgingWifiActivity) AppHost.openNext(main);
        if (waitForList) {
            // OldRouter is one of the stub's networks, so its appearance signals that the list has
            // loaded; the wait gives up after 5 s.
            assertTrue(AppHost.pumpUntil(() -> WebApp.shows(screen, "OldRouter"), 5000));
        }
        return screen;
    }

    /** Taps "Connect" in the row of this network and returns the dialog it opens. */
    private static AlertDialog connect(Activity screen, String ssid) {
        View row = screen.findViewById(R.id.wifi_list);
        // findRow returns the name TextView, whose parent holds the row's connect button. If the
        // SSID is missing, name is null and the next line throws.
        View name = findRow(row, ssid);
        ((View) name.getParent()).findViewById(R.id.tv_connect).performClick();
        // The latest alert dialog is taken to be the one just opened. In pick mode no dialog
        // opens, and callers ignore the result.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Searches depth-first for the first tv_wifi_name TextView whose text equals the SSID exactly,
     * returning null if the tree has none.
     */
    private static View findRow(View view, String ssid) {
        if (view instanceof android.widget.TextView && view.getId() == R.id.tv_wifi_name
                && ((android.widget.TextView) view).getText().toString().equals(ssid)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((android.view.ViewGroup) view).getChildAt(i), ssid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only sets the text; the tests below show that the positive button's enabled state follows
     * the length entered.
     */
    private static void typePassword(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.password_text)).setText(password);
    }

    @Test
    public void bridgeToANetworkOfTheListThenExit() {
        // the phone is on its own saved network "PhoneNet" when the app starts
        WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        // Registers PhoneNet as a saved network and reports it as current, so the app has a
        // network to return to after bridging ends.
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes, while the connection info takes the
        // bare name.
        saved.SSID = "\"PhoneNet\"";
        int phoneNet = wifi.addNetwork(saved);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("PhoneNet");
        shadowOf(wifi).setConnectionInfo(joined);

        final BridgingWifiActivity screen = openBridging(true);
        AlertDialog dialog = connect(screen, "HomeNet");
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        typePassword(dialog, "homepass123");
        // An 11-character password enables OK for HomeNet, whereas the 7-character one in the next
        // test does not.
        assertTrue(ok.isEnabled());
        ok.performClick();

        final String success = screen.getString(R.string.bridging_network_success);
        // The success toast and the screen finishing must hold together, within 20 s.
        assertTrue(AppHost.pumpUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()) && screen.isFinishing(), 20000));
        // The box, the app's global config and the stored per-SSID password must all record
        // HomeNet.
        assertEquals("HomeNet", box.state().wdsSsid);
        assertTrue(box.state().wdsOnline);
        assertEquals("HomeNet", MyMainActivity.getGlobalConfig().bridgingSSID);
        assertEquals("homepass123", SharedPreferencesHelper.getPasswordByBridgingSsid(screen, "HomeNet"));

        // The main screen is still alive behind the finished one. Reopening the bridging screen
        // from it must now show the connected panel.
        MyMainActivity main = MyMainActivity.FILE_LIST;
        main.findViewById(R.id.rl_setting_connect).performClick();
        final BridgingWifiActivity bridged = (BridgingWifiActivity) AppHost.openNext(main);
        AppHost.pump(500);
        assertEquals(View.VISIBLE, bridged.findViewById(R.id.rl_wifi_connected).getVisibility());
        assertEquals("HomeNet", WebApp.text(bridged, R.id.tv_wifi_connect_name));
        WebApp.click(bridged, "Exit bridging");
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        final String exited = bridged.getString(R.string.bridging_exit_success);
        assertTrue(AppHost.pumpUntil(() -> exited.equals(ShadowToast.getTextOfLatestToast()) && bridged.isFinishing(), 5000));
        // Exiting clears the bridge SSID on both the box and the app.
        assertEquals(null, box.state().wdsSsid);
        assertEquals(null, MyMainActivity.getGlobalConfig().bridgingSSID);
        // after the exit the phone goes back to the network it was on
        AppHost.pump(200);
        // getLastEnabledNetwork().first is the id of the network last enabled, and it must be the
        // id addNetwork returned for PhoneNet.
        assertEquals(phoneNet, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void passwordsThatCannotFitKeepConnectOffAndARefusalIsReported() {
        final BridgingWifiActivity screen = openBridging(true);
        AlertDialog wpa = connect(screen, "HomeNet");
        Button ok = wpa.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts disabled with an empty field and stays disabled for a 7-character password on
        // HomeNet.
        assertFalse(ok.isEnabled());
        typePassword(wpa, "short12");
        assertFalse(ok.isEnabled());
        wpa.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog wep = connect(screen, "OldRouter");
        // On OldRouter, 4 characters keep OK off and 5 turn it on.
        typePassword(wep, "abcd");
        assertFalse(wep.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        typePassword(wep, "abcde");
        assertTrue(wep.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // the network went away after the list was shown: the box refuses the bridge
        BoxState state = box.state();
        // Removes an entry from the list the box already showed, so the box refuses the request.
        // The change is made under the state object's lock so it does not interleave with the
        // server's use of that list.
        synchronized (state) {
            state.aps.remove(2);
        }
        wep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String fail = screen.getString(R.string.bridging_network_fail);
        assertTrue(AppHost.pumpUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(null, box.state().wdsSsid);
        // A refusal keeps the screen open and sets no bridge.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aWiredBoxShowsItsAddress() {
        // With ethStatus 2 and an address, the screen is expected to open an alert whose message
        // is the eth_ip_detail text, a space and the address.
        box.state().ethStatus = 2;
        box.state().ethIp = "192.168.10.5";
        // The list wait is skipped because this test waits for the alert instead.
        final BridgingWifiActivity screen = openBridging(false);
        final String detail = screen.getString(R.string.eth_ip_detail) + " 192.168.10.5";
        // getMessage returns a CharSequence, so String.valueOf turns it into a String for equals.
        assertTrue(AppHost.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && detail.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
    }

    @Test
    public void pickingANetworkForTheAddDeviceFlowReturnsItsSsid() {
        WebApp.start();
        // the intent DeviceAddStep2Fragment's "select Wi-Fi" sends
        Intent pick = new Intent(AppHost.app(), BridgingWifiActivity.class).putExtra("IS_SELECT", true);
        final BridgingWifiActivity screen = AppHost.open(BridgingWifiActivity.class, pick);
        assertTrue(AppHost.pumpUntil(() -> WebApp.shows(screen, "CoffeeShop"), 5000));
        // In pick mode, tapping Connect opens no password dialog. Instead the screen finishes with
        // result code 10002 and the SSID in SELECT_WIFI_SSID, and the box is left unbridged.
        connect(screen, "CoffeeShop");
        assertTrue(screen.isFinishing());
        assertEquals(10002, shadowOf(screen).getResultCode());
        assertEquals("CoffeeShop", shadowOf(screen).getResultIntent().getStringExtra("SELECT_WIFI_SSID"));
        assertEquals(null, box.state().wdsSsid);
    }
}
