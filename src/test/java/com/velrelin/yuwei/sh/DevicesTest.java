/*
 * Drives the smart-home screens under Robolectric against a local MsgServerStandIn and checks both
 * what ControlFragment and DeviceSwitchListActivity show and what the server records. setUp seeds
 * three sockets in one room: two on strip A and one on strip B. Most tests go through the splash
 * to the main screen and sign in with Sh. They then act through views or manager requests and
 * wait, via Sh.waitFor (which pumps app time for at most 10 s), for a sticky EventBus event or a
 * server-side state. tearDown clears the global wireless flag and stops the server, so nothing set
 * by one test reaches the next.
 */
package com.velrelin.yuwei.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.DB.entity.DeviceEntity;
import com.velrelin.yuwei.DB.entity.SceneModeEntity;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.BridgingWifiActivity;
import com.velrelin.yuwei.activity.DeviceAddActivity;
import com.velrelin.yuwei.activity.DeviceSwitchListActivity;
import com.velrelin.yuwei.activity.LoginActivity;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.fragment.ControlFragment;
import com.velrelin.yuwei.fragment.DeviceAddStep1Fragment;
import com.velrelin.yuwei.fragment.DeviceAddStep2Fragment;
import com.velrelin.yuwei.fragment.DeviceAddStep3Fragment;
import com.velrelin.yuwei.shservice.event.DeviceEvent;
import com.velrelin.yuwei.shservice.event.GatewayEvent;
import com.velrelin.yuwei.shservice.event.SceneEvent;
import com.velrelin.yuwei.shservice.manager.SHDeviceManager;
import com.velrelin.yuwei.shservice.manager.SHLoginManager;
import com.velrelin.yuwei.shservice.manager.SHSceneModeManager;
import com.velrelin.yuwei.shservice.manager.SHSocketManager;
import com.velrelin.yuwei.stub.MsgServerStandIn;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Power strips, switching, pushed state, adding a device, gateway, scenes. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Strip ids the server groups sockets by; the strip list rows show each one inside the
     * "排插(...)" label.
     */
    private static final String STRIP_A = "000c43a1b2c3";
    private static final String STRIP_B = "000c43d4e5f6";

    /**
     * Created anew in every setUp; socket1 and socket2 keep the ids the server returned for strip
     * A's sockets so tests can query their server-side on/off state.
     */
    private MsgServerStandIn server;
    private long socket1;
    private long socket2;

    @Before
    public void setUp() throws Exception {
        server = Sh.server();
        socket1 = server.addDevice(MsgServerStandIn.ROOM_ID, STRIP_A, "Socket 1", true);
        socket2 = server.addDevice(MsgServerStandIn.ROOM_ID, STRIP_A, "Socket 2", false);
        server.addDevice(MsgServerStandIn.ROOM_ID, STRIP_B, "Socket 1", true);
    }

    @After
    public void tearDown() {
        // connectedWireless lives in global config that outlives the activity, and
        // addADeviceInThreeSteps sets it true, so it is put back here.
        MyMainActivity.getGlobalConfig().connectedWireless = false;
        Sh.end(server);
    }

    /** ControlFragment attached to a screen, as an activity hosting it would. */
    private static ControlFragment control() {
        FragmentActivity host = AppHost.open(FragmentActivity.class);
        ControlFragment control = new ControlFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, control).commitNow();
        AppHost.pump(100);
        return control;
    }

    /**
     * The list is measured and laid out by hand at 480x800 so its adapter rows become child views;
     * getChildAt in rowText only reaches rows bound by this pass.
     */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = (RecyclerView) root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * row is a child index, which matches the adapter position only while the list sits at its
     * top, as it does after list().
     */
    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Returns the last sticky event posted for the type, or null if none was posted; tests read
     * request outcomes this way instead of subscribing.
     */
    private static <T> T sticky(Class<T> type) {
        return EventBus.getDefault().getStickyEvent(type);
    }

    /** Signed in: the strips of the room, then the sockets of the first strip. */
    private DeviceSwitchListActivity openSwitchList() {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        ControlFragment control = control();
        Sh.waitFor("strips shown", () -> control.mDeviceAdapter.getItemCount() == 2);
        RecyclerView strips = list(control.getView(), R.id.rv_device);
        strips.getChildAt(0).performClick();
        return (DeviceSwitchListActivity) Sh.next(control.getActivity());
    }

    @Test
    public void signedInUsersSeeTheirStripsGroupedByMac() {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        ControlFragment control = control();
        Sh.waitFor("strips shown", () -> control.mDeviceAdapter.getItemCount() == 2);
        RecyclerView strips = list(control.getView(), R.id.rv_device);
        assertEquals("排插(" + STRIP_A + ")", rowText(strips, 0, R.id.tv_device_name));
        assertEquals("排插(" + STRIP_B + ")", rowText(strips, 1, R.id.tv_device_name));
        assertEquals(View.GONE, control.getView().findViewById(R.id.rl_login).getVisibility());
        assertEquals(2, control.deviceMap.get(STRIP_A).size());
    }

    @Test
    public void signedOutUsersGetTheLoginPanelAndRequestsFail() {
        Sh.startService();
        ControlFragment control = control();
        assertEquals(View.VISIBLE, control.getView().findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, control.getView().findViewById(R.id.rv_device).getVisibility());
        control.getView().findViewById(R.id.btn_login).performClick();
        Intent next = shadowOf(control.getActivity()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        SHDeviceManager.instance().reqDevices(1000, 1, 0, 0); // no link
        // The request with no link fails at once, so this is asserted without waiting.
        assertEquals(DeviceEvent.Event.LOAD_FAIL, deviceEvent());
        SHSocketManager.instance().reqMsgServerAddrs();
        // reqMsgServerAddrs opens the link; the next request reaches the server, which refuses it
        // because nobody signed in.
        Sh.waitFor("connected", SHSocketManager.instance()::isSocketConnect);
        SHDeviceManager.instance().reqDevices(1000, 1, 0, 0); // linked, not signed in
        Sh.waitFor("refused", () -> deviceEvent() == DeviceEvent.Event.LOAD_FAIL);
    }

    @Test
    public void switchASocketOffAndOn() {
        DeviceSwitchListActivity switches = openSwitchList();
        AppHost.pump(100);
        RecyclerView sockets = list(switches.getWindow().getDecorView(), R.id.rv_device_switch);
        assertEquals(2, sockets.getAdapter().getItemCount());
        // Labels are built from string resources, wrapped in parentheses as the row shows them, so
        // the test does not hard-code the UI text.
        String on = "(" + AppHost.app().getString(R.string.device_switch_on) + ")";
        String off = "(" + AppHost.app().getString(R.string.device_switch_off) + ")";
        assertEquals(on, rowText(sockets, 0, R.id.tv_device_state));

        sockets.getChildAt(0).performClick();
        Sh.waitFor("switched off", () -> off.equals(rowText(list(switches.getWindow().getDecorView(),
                R.id.rv_device_switch), 0, R.id.tv_device_state)));
        assertFalse(server.isDeviceOn(socket1));
        sockets.getChildAt(0).performClick();
        Sh.waitFor("switched on", () -> on.equals(rowText(list(switches.getWindow().getDecorView(),
                R.id.rv_device_switch), 0, R.id.tv_device_state)));
        assertTrue(server.isDeviceOn(socket1));
    }

    @Test
    public void aControlTheServerRefusesChangesNothing() {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        DeviceEntity unknown = new DeviceEntity();
        unknown.setDeviceId(999);
        unknown.setDeviceName("Socket 9");
        unknown.setDeviceHistoryStatusType(1);
        ArrayList<DeviceEntity> extra = new ArrayList<>(Collections.singletonList(unknown));
        Intent intent = new Intent(AppHost.app(), DeviceSwitchListActivity.class).putExtra("DEVICE_LIST", extra);
        DeviceSwitchListActivity switches = AppHost.open(DeviceSwitchListActivity.class, intent);
        AppHost.pump(100);
        RecyclerView sockets = list(switches.getWindow().getDecorView(), R.id.rv_device_switch);
        sockets.getChildAt(0).performClick();
        Sh.waitFor("refused", () -> deviceEvent() == DeviceEvent.Event.UPDATE_DEVICE_HISTORY_BY_APP_FAIL);
        AppHost.pump(100);
        assertEquals(1, switches.mAllDeviceSwitchDatas.get(0).getDeviceHistoryStatusType());
    }

    @Test
    public void stateSwitchedElsewhereIsPushedAndShown() {
        DeviceSwitchListActivity switches = openSwitchList();
        AppHost.pump(100);
        String on = "(" + AppHost.app().getString(R.string.device_switch_on) + ")";
        server.switchDevice(socket2, true);
        Sh.waitFor("pushed state shown", () -> on.equals(rowText(list(switches.getWindow().getDecorView(),
                R.id.rv_device_switch), 1, R.id.tv_device_state)));
        Sh.waitFor("acknowledged", () -> server.ackedHistoryIds().size() == 1);
    }

    @Test
    public void addADeviceInThreeSteps() {
        Sh.startService();
        DeviceAddActivity add = AppHost.open(DeviceAddActivity.class);
        AppHost.pump(100);
        View step1 = fragment(add, DeviceAddStep1Fragment.class).getView();
        TextView next1 = (TextView) step1.findViewById(R.id.tv_device_add_1_next);
        String status = ((TextView) step1.findViewById(R.id.tv_device_connect_status)).getText().toString();
        assertTrue(status.endsWith(AppHost.app().getString(R.string.device_status_disconnect)));
        // Not clickable while the status reads disconnected, so the flow cannot advance without
        // the wireless link.
        assertFalse(next1.isClickable());

        MyMainActivity.getGlobalConfig().connectedWireless = true; // the box's wireless comes up
        // 1500 ms of pumped time lets step 1 notice the flag and rewrite its status text.
        AppHost.pump(1500);
        status = ((TextView) step1.findViewById(R.id.tv_device_connect_status)).getText().toString();
        assertTrue(status.endsWith(AppHost.app().getString(R.string.device_status_connected)));
        next1.performClick();

        View step2 = fragment(add, DeviceAddStep2Fragment.class).getView();
        step2.findViewById(R.id.tv_select_wifi).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(BridgingWifiActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("IS_SELECT", false));
        // Delivers the picker's result as if BridgingWifiActivity had returned SELECT_WIFI_SSID;
        // it is routed by request code 10002.
        shadowOf(add).receiveResult(pick.intent, 10002, new Intent().putExtra("SELECT_WIFI_SSID", "HomeWifi"));
        assertEquals("HomeWifi", ((EditText) step2.findViewById(R.id.edt_wifi_name)).getText().toString());
        ((EditText) step2.findViewById(R.id.edt_wifi_password)).setText("wifi-pass");
        step2.findViewById(R.id.btn_device_add_2_next).performClick();

        View step3 = fragment(add, DeviceAddStep3Fragment.class).getView();
        // Advancing the main-looper clock by 70 s runs step 3's delayed work without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(AppHost.app().getString(R.string.device_connect_success),
                ((TextView) step3.findViewById(R.id.tv_device_connect_status)).getText().toString());
    }

    /**
     * Idles the main looper first so pending transactions, such as those from a next click, are
     * committed before the search. This uses the framework android.app.Fragment manager, not the
     * support one, and fails with AssertionError when no fragment of the type is attached.
     */
    private static Fragment fragment(DeviceAddActivity add, Class<? extends Fragment> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : add.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type + " not shown");
    }

    @Test
    public void gatewayBindFromStepOneAndSuitMount() {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        DeviceAddActivity add = AppHost.open(DeviceAddActivity.class);
        AppHost.pump(100);
        fragment(add, DeviceAddStep1Fragment.class).getView().findViewById(R.id.tv_device_light_status_help).performClick();
        // The null check is needed because no GatewayEvent may have been posted yet when the
        // condition is first evaluated.
        Sh.waitFor("gateway bound", () -> sticky(GatewayEvent.class) != null && sticky(GatewayEvent.class).getEvent() == GatewayEvent.Event.SEND_MAC_OK);
        assertEquals("000c437672aa", server.gatewayMacOf(0));

        // The peer id from the login reply serves as the user id in the request.
        long userId = SHLoginManager.instance().getLoginInfo().getPeerId();
        SHDeviceManager.instance().reqSuitMount(userId, 1, STRIP_B, 0);
        Sh.waitFor("suit mounted", () -> deviceEvent() == DeviceEvent.Event.DEVICE_SUIT_MOUNT_OK);
        assertTrue(server.isSuitMounted(1, STRIP_B));
        // The sticky DeviceEvent still holds MOUNT_OK here, so the wait below passes only once the
        // refusal replaces it.
        SHDeviceManager.instance().reqSuitMount(userId, 1, "not-a-mac", 0);
        Sh.waitFor("refused", () -> deviceEvent() == DeviceEvent.Event.DEVICE_SUIT_MOUNT_FAIL);
    }

    /**
     * Yields null when no DeviceEvent has been posted, so comparisons inside waitFor conditions
     * simply stay false.
     */
    private static DeviceEvent.Event deviceEvent() {
        DeviceEvent event = sticky(DeviceEvent.class);
        return event == null ? null : event.getEvent();
    }

    private static SceneEvent.Event sceneEvent() {
        SceneEvent event = sticky(SceneEvent.class);
        return event == null ? null : event.getEvent();
    }

    /**
     * The old sticky SceneEvent is removed first; otherwise an earlier GET_SCENE_MODE_LIST_OK
     * would satisfy the wait and return a stale list. Names come back in the order of the server's
     * list.
     */
    private static List<String> sceneNames(SHSceneModeManager scenes, long userId) {
        EventBus.getDefault().removeStickyEvent(SceneEvent.class);
        scenes.reqGetSceneModeList(userId, 1);
        Sh.waitFor("scene list", () -> sceneEvent() == SceneEvent.Event.GET_SCENE_MODE_LIST_OK);
        List<String> names = new ArrayList<>();
        for (SceneModeEntity scene : sticky(SceneEvent.class).getSceneModeEntityList()) {
            names.add(scene.getSceneModeName());
        }
        return names;
    }

    @Test
    public void createRenameAndDeleteAScene() {
        Sh.splashToMain();
        Sh.login(Sh.PHONE, Sh.PASSWORD);
        SHSceneModeManager scenes = Sh.service.getSceneModeManager();
        long userId = SHLoginManager.instance().getLoginInfo().getPeerId();
        SceneModeEntity scene = new SceneModeEntity();
        scene.setRoomId(1);
        scene.setSceneModeName("Movie");
        scene.setIconName("icon_scene_sleep");
        scene.setHitIconName("icon_scene_sleep");
        scene.setStatus(1);
        scenes.reqCreateSceneMode(userId, scene);
        Sh.waitFor("created", () -> sceneEvent() == SceneEvent.Event.CREATE_SCENE_MODE_OK);
        // The id from CREATE_SCENE_MODE_OK is copied into the same entity that the later modify
        // and delete use, so those requests target the created scene.
        scene.setSceneModeId(sticky(SceneEvent.class).getSceneModeId());
        assertEquals(Collections.singletonList("Movie"), sceneNames(scenes, userId));

        scene.setSceneModeName("Cinema");
        scenes.reqModifySceneMode(userId, scene);
        Sh.waitFor("renamed", () -> sceneEvent() == SceneEvent.Event.MODIFY_SCENE_MODE_OK);
        assertEquals(Collections.singletonList("Cinema"), sceneNames(scenes, userId));

        scenes.reqDeleteSceneMode(userId, scene.getSceneModeId());
        Sh.waitFor("deleted", () -> sceneEvent() == SceneEvent.Event.DELETE_SCENE_MODE_OK);
        assertTrue(sceneNames(scenes, userId).isEmpty());
    }

    @Test
    public void theSceneQuickBarShowsFourScenes() {
        Sh.startService();
        ControlFragment control = control();
        RecyclerView bar = list(control.getView(), R.id.rv_scene_mode);
        assertEquals(4, bar.getAdapter().getItemCount());
        assertEquals("离家", rowText(bar, 0, R.id.tv_scene_mode_name));
        assertEquals("起床", rowText(bar, 3, R.id.tv_scene_mode_name));
    }

    @Test
    public void myAndRemoteRowsAnswerComingSoon() {
        MyMainActivity main = Sh.splashToMain();
        String soon = AppHost.app().getString(R.string.ui_wait_late_please);
        main.findViewById(R.id.tv_tab_my).performClick();
        AppHost.pump(100);
        main.findViewById(R.id.rl_operate_history).performClick();
        assertEquals(soon, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.tv_tab_remote).performClick();
        AppHost.pump(100);
        main.findViewById(R.id.rl_cloud_remote).performClick();
        assertEquals(soon, ShadowToast.getTextOfLatestToast());
        assertNotNull(main.findViewById(R.id.rl_local_remote));
    }
}
