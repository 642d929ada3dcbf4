/*
 * Drives the local storage screen the way a user would: it builds a small folder tree on the
 * mounted storage, opens the screen from the storage home, taps into folders, goes back up and
 * pulls the list to refresh. After each step the test pumps the main looper so the listing can
 * load before it checks the rows and title. Each back press climbs one folder, and the screen
 * finishes only once it is at the top.
 */
package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.StorageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest extends PhoneStorage {

    @Test
    public void opensFoldersGoesUpWithBackAndRefreshesOnPull() throws Exception {
        file("DCIM/Camera/a.jpg", 10, 1000, null, null);
        file("Music/song.mp3", 10, 1000, null, null);
        file("notes.txt", 10, 1000, null, null);
        // Empty holds no file, so it is made directly as a folder; it is later used to check the
        // empty view and then the refresh.
        new java.io.File(sd, "Empty").mkdirs();

        StorageListActivity screen = tapHome(R.id.rl_local_storage);
        PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.file_listview);
        ListView list = pull.getRefreshableView();
        TextView title = (TextView) screen.findViewById(R.id.title_text);
        // The four entries come back in name order, with the folders and the file mixed together.
        assertEquals(Arrays.asList("DCIM", "Empty", "Music", "notes.txt"), shown(list, R.id.file_name));

        tapRow(list, R.id.file_name, "DCIM");
        AppHost.pump(500);
        assertEquals(Arrays.asList("Camera"), shown(list, R.id.file_name));
        tapRow(list, R.id.file_name, "Camera");
        AppHost.pump(500);
        assertEquals("Camera", title.getText().toString());
        assertEquals(Arrays.asList("a.jpg"), shown(list, R.id.file_name));

        screen.onBackPressed();
        AppHost.pump(500);
        assertEquals(Arrays.asList("Camera"), shown(list, R.id.file_name));
        screen.onBackPressed();
        AppHost.pump(500);
        assertEquals(Arrays.asList("DCIM", "Empty", "Music", "notes.txt"), shown(list, R.id.file_name));

        tapRow(list, R.id.file_name, "Empty");
        AppHost.pump(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_view).getVisibility());
        // The file is added after the folder was listed, so it can only appear through the pull
        // refresh below.
        file("Empty/new.txt", 10, 1000, null, null);
        long t = SystemClock.uptimeMillis();
        // A touch down near the top of the list, then a move 390 pixels lower 100 ms later, is a
        // long enough downward drag to start the pull-to-refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        AppHost.pump(500);
        assertEquals(Arrays.asList("new.txt"), shown(list, R.id.file_name));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());

        screen.onBackPressed();
        AppHost.pump(500);
        // From Empty the first back returns to the storage root without finishing; the second
        // back, at the root, finishes the screen.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
