/*
 * Opens the box disk from the storage home and checks the port list with its size labels and usage
 * bar. It then goes through the category chooser to the Pictures list. Pictures are grouped as
 * albums by folder. An album must hold its folder's image files but not the PDF at the share root.
 */
package com.velrelin.yuwei.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.StorageCategoryActivity;
import com.velrelin.yuwei.activity.StorageDisksActivity;
import com.velrelin.yuwei.fragment.StorageHomeFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbDisksTest {

    private BoxApp app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void boxDiskOpensTheCategoryChooserThenItsPictures() throws Exception {
        app = BoxApp.box();
        BoxShare.write(app.disk, "Photos/beach.jpg", "jpg");
        BoxShare.write(app.disk, "Photos/cat.png", "png");
        BoxShare.write(app.disk, "manual.pdf", "pdf");
        app.start();
        StorageHomeFragment home = app.main.findFragment(StorageHomeFragment.class);
        // The USB count label on the home tab is read before anything is opened; the box has one
        // disk.
        assertEquals("插入盘数量 1", ((TextView) home.getView().findViewById(R.id.tv_cloud_storage_usb_num)).getText().toString());

        home.getView().findViewById(R.id.rl_cloud_storage).performClick();
        Activity disks = AppHost.openNext(app.main);
        assertTrue(disks instanceof StorageDisksActivity);
        // 31250000 KB of which 7812500 used: "total/free"
        List<String> ports = BoxApp.texts(disks);
        // 29.80G is 31250000 / 1048576 rounded to two places, and the free 22.35G is (31250000 -
        // 7812500) / 1048576. The empty second port shows "0/0".
        assertTrue(ports.containsAll(Arrays.asList("UDISC_1(USB-DISK)", "29.80G/22.35G", "UDISC_2", "0/0")));
        // 7812500 of 31250000 used is 25 percent, which is the bar's progress.
        assertEquals(25, ((android.widget.ProgressBar) disks.findViewById(R.id.pb_storage_space_1)).getProgress());

        disks.findViewById(R.id.rl_storage_1).performClick();
        Activity categories = AppHost.openNext(disks);
        assertTrue(categories instanceof StorageCategoryActivity);
        BoxApp.tap(categories, "Pictures");
        Activity pictures = AppHost.openNext(categories);
        AppHost.pump(3000);
        // pictures come as albums, one per folder
        assertTrue(BoxApp.texts(pictures).contains("Photos"));
        BoxApp.tap(pictures, "Photos");
        AppHost.pump(500);
        List<String> album = BoxApp.texts(pictures);
        assertTrue(album.containsAll(Arrays.asList("beach.jpg", "cat.png")));
        assertTrue(!album.contains("manual.pdf"));
    }
}
