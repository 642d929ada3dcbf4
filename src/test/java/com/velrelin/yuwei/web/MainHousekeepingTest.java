/*
 * Checks what the main screen does with the box in the background: it sets the box clock, stores
 * the box's identity, follows card and bridge changes on later polls, and posts FirmWareEvents on
 * the default EventBus. Events is registered before each test and unregistered after, so last
 * gives the most recent event of that test. setWifi imitates the phone's Wi-Fi going down or up
 * through a network-state broadcast. count tallies box requests by endpoint prefix, which proves
 * that a reconnect asks the box again.
 */
package com.velrelin.yuwei.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.activity.GlobalConfig;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.event.FirmWareEvent;
import com.velrelin.yuwei.model.ProductInfo;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.BoxState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainHousekeepingTest {

    private BoxServer box;
    private final Events events = new Events();

    public static class Events {
        /**
         * Grows by one for each FirmWareEvent posted while the object is registered.
         */
        final List<FirmWareEvent> received = new ArrayList<>();

        @Subscribe
        public void on(FirmWareEvent event) {
            received.add(event);
        }

        FirmWareEvent last() {
            // Returns null until the first event, which is why the awaited conditions check for
            // null before using the result.
            return received.isEmpty() ? null : received.get(received.size() - 1);
        }
    }

    @Before
    public void start() throws Exception {
        box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
        EventBus.getDefault().register(events);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(events);
        box.stop();
    }

    private long count(String endpoint) {
        // Counts recorded requests that start with the endpoint, so "getDeviceInfo" also matches
        // any longer name with that prefix.
        return box.state().getRequests().stream().filter(r -> r.startsWith(endpoint)).count();
    }

    @Test
    public void mainScreenSetsTheBoxClockStoresItsIdentityAndFollowsCardAndBridging() throws Exception {
        BoxState state = box.state();
        // The bridge is set on the box before start, so the first answer already reports HomeNet.
        state.wdsSsid = "HomeNet";
        state.wdsOnline = true;
        WebApp.start();
        final GlobalConfig config = MyMainActivity.getGlobalConfig();
        assertTrue(AppHost.pumpUntil(() -> config.connectedWireless && "HomeNet".equals(config.bridgingSSID)
                && events.last() != null && events.last().isLoadedTfcark(), 5000));

        // The stub keeps the clock text the app sent. Parsed as month, day, hour, minute and year
        // in UTC, it must fall within 120 s of now.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmyyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(format.parse(state.dateTime).getTime() - System.currentTimeMillis()) < 120 * 1000);
        ProductInfo stored = SharedPreferencesHelper.getCurrentProduct(AppHost.app());
        assertEquals("PD4000", stored.type);
        assertEquals(state.sn, stored.sn);
        assertEquals("1.2.3", stored.version);
        assertEquals("1.0", stored.hardwareVersion);
        // The box's flags are mirrored into the global config.
        assertTrue(config.isBattery && config.isNas());
        assertTrue(config.netStatus && config.existTfcard);

        // the card is taken out and the bridge dropped on the box: the next poll tells the app
        synchronized (state) {
            // Both fields change under the state's lock, so a single poll sees both changes.
            state.cardPresent = false;
            state.wdsSsid = null;
        }
        // The 15 s limit covers the next poll.
        assertTrue(AppHost.pumpUntil(() -> !events.last().isLoadedTfcark() && config.bridgingSSID == null, 15000));
        assertFalse(config.existTfcard || config.netStatus);
    }

    @Test
    public void wifiLossResetsTheBoxStateAndItsReturnChecksTheBoxAgain() {
        MyMainActivity main = WebApp.start();
        final GlobalConfig config = MyMainActivity.getGlobalConfig();
        assertTrue(AppHost.pumpUntil(() -> config.connectedWireless, 5000));

        setWifi(false);
        // The disconnect is handled during setWifi's idle, so its effects are checked immediately.
        assertFalse(config.connectedWireless);
        assertEquals("", config.productType);
        assertEquals(FirmWareEvent.Event.WIFI_DISCONNECT, events.last().getEvent());

        // Requests are counted before the reconnect, so only a new getDeviceInfo can satisfy the
        // wait.
        final long infoBefore = count("getDeviceInfo");
        setWifi(true);
        // WIFI_CONNECTED is posted during the broadcast, before the box has answered.
        assertEquals(FirmWareEvent.Event.WIFI_CONNECTED, events.last().getEvent());
        assertTrue(AppHost.pumpUntil(() -> config.connectedWireless && count("getDeviceInfo") > infoBefore, 5000));
        assertEquals("PD4000", config.productType);
    }

    /** The phone's Wi-Fi goes down or up: Android tells the app by a network-state broadcast. */
    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype, availability and state, with
        // the two states kept in step.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // On a Wi-Fi return the app asks the box (127.0.0.1 here) and then goes back to the box's
        // default address (10.168.168.1): the box holds its answers until this machine's address
        // is set again, so no request can follow to the default one.
        synchronized (box.state()) {
            AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            // Idling the main looper delivers the broadcast now, so its receiver has run before
            // initIP changes the address.
            shadowOf(Looper.getMainLooper()).idle();
            GlobalConsts.initIP("127.0.0.1");
        }
    }
}
