package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.StorageDisksActivity;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.BoxState;
import com.velrelin.yuwei.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageHomeTest extends PhoneStorage {

    private static String text(View home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePhoneSpaceAndNoDisksWithoutTheBox() {
        // 1000 blocks of 4 KB, a quarter of them free
        ShadowStatFs.registerStats(sd, 1000, 250, 250);
        // an address on this machine where no box listens
        View home = openStorageTab("127.0.0.2").getView();
        AppHost.pump(3000);
        // 1000 blocks of 4096 bytes make 4096000 bytes, shown as 3.91M total; the 250 free blocks
        // make 1024000 bytes, shown as 1000.00K free.
        assertEquals("3.91M/1000.00K", text(home, R.id.tv_local_storage_space_value));
        // 750 of the 1000 blocks are used, which gives 75.
        assertEquals(75, ((ProgressBar) home.findViewById(R.id.pg_local_space)).getProgress());
        assertEquals("0/0", text(home, R.id.tv_cloud_storage_space_value));

        home.findViewById(R.id.rl_cloud_storage).performClick();
        // With no box, tapping cloud storage starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void showsTheBoxsDisksAndOpensTheirList() throws Exception {
        BoxServer box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
        try {
            BoxState state = box.state();
            state.addUsbDisk(1, "PHOTOS", "sdb1", 1000000, 250000);
            startApp("127.0.0.1");
            final View home = storageTab().getView();
            // "0/0" shows until the box figures arrive, so the wait ends once the box's answer is
            // drawn, or fails after 10000 ms.
            assertTrue(AppHost.pumpUntil(() -> !"0/0".equals(text(home, R.id.tv_cloud_storage_space_value)), 10000));
            // The totals add the added disk's 1000000 and 250000 to figures the box server already
            // reports, and the disk count ends in 2; the values are in kilobytes, hence the
            // multiplication by 1024 below.
            long total = 31250000L + 1000000L;
            long used = 7812500L + 250000L;
            assertEquals(StringUtils.formetFileSize(total * 1024) + "/" + StringUtils.formetFileSize((total - used) * 1024),
                    text(home, R.id.tv_cloud_storage_space_value));
            assertTrue(text(home, R.id.tv_cloud_storage_usb_num).endsWith(" 2"));
            // 8062500 × 100 / 32250000 = 25.
            assertEquals(used * 100 / total, ((ProgressBar) home.findViewById(R.id.pg_cloud_space)).getProgress());

            home.findViewById(R.id.rl_cloud_storage).performClick();
            assertTrue(AppHost.openNext(main) instanceof StorageDisksActivity);
        } finally {
            box.stop();
        }
    }
}
