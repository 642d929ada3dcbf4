package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageHomeTest extends PhoneStorage {

    @Test
    public void showsThePhoneSpaceAndNoDisksWithoutTheBox() {
        // 1000 blocks of 4 KB, a quarter of them free
        ShadowStatFs.registerStats(sd, 1000, 250, 250);
        View home = openStorageTab().getView();
        AppHost.pump(3000);
        assertEquals("3.91M/1000.00K", ((TextView) home.findViewById(R.id.tv_local_storage_space_value)).getText().toString());
        assertEquals(75, ((ProgressBar) home.findViewById(R.id.pg_local_space)).getProgress());
        assertEquals("0/0", ((TextView) home.findViewById(R.id.tv_cloud_storage_space_value)).getText().toString());

        home.findViewById(R.id.rl_cloud_storage).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
