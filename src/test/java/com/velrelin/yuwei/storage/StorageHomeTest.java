package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.StorageDisksActivity;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.BoxState;
import com.velrelin.yuwei.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageHomeTest extends PhoneStorage {

    private static String text(View home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The phone's Wi-Fi connects to the box: Android tells the app by a network-state broadcast. */
    private static void joinBoxWifi(BoxServer box) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The app then asks the box and goes back to the box's default address: the box holds its
        // answers until this machine's address is set again, so no request goes to the default one.
        synchronized (box.state()) {
            AppHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            GlobalConsts.initIP("127.0.0.1");
        }
    }

    @Test
    public void showsThePhoneSpaceAndNoDisksWithoutTheBox() {
        // 1000 blocks of 4 KB, a quarter of them free
        ShadowStatFs.registerStats(sd, 1000, 250, 250);
        // an address on this machine where no box listens
        View home = openStorageTab("127.0.0.2").getView();
        AppHost.pump(3000);
        assertEquals("3.91M/1000.00K", text(home, R.id.tv_local_storage_space_value));
        assertEquals(75, ((ProgressBar) home.findViewById(R.id.pg_local_space)).getProgress());
        assertEquals("0/0", text(home, R.id.tv_cloud_storage_space_value));

        home.findViewById(R.id.rl_cloud_storage).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void showsTheBoxsDisksAndOpensTheirList() throws Exception {
        BoxServer box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
        try {
            BoxState state = box.state();
            state.addUsbDisk(1, "PHOTOS", "sdb1", 1000000, 250000);
            startApp("127.0.0.1");
            assertTrue(AppHost.pumpUntil(() -> MyMainActivity.getGlobalConfig().loadedTfcard, 10000));
            joinBoxWifi(box);
            final View home = storageTab().getView();
            assertTrue(AppHost.pumpUntil(() -> !"0/0".equals(text(home, R.id.tv_cloud_storage_space_value)), 10000));
            long total = 31250000L + 1000000L;
            long used = 7812500L + 250000L;
            assertEquals(StringUtils.formetFileSize(total * 1024) + "/" + StringUtils.formetFileSize((total - used) * 1024),
                    text(home, R.id.tv_cloud_storage_space_value));
            assertTrue(text(home, R.id.tv_cloud_storage_usb_num).endsWith(" 2"));
            assertEquals(used * 100 / total, ((ProgressBar) home.findViewById(R.id.pg_cloud_space)).getProgress());

            home.findViewById(R.id.rl_cloud_storage).performClick();
            assertTrue(AppHost.openNext(main) instanceof StorageDisksActivity);
        } finally {
            box.stop();
        }
    }
}
