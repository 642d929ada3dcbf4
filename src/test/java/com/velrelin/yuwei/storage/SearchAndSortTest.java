/*
 * Covers the local storage screen's search box and its sort popup. The search files are written
 * with MediaStore rows in the files and audio tables. The test finds the search fragment among the
 * screen's fragments before it fills in the box. The sort test reopens the popup from the title
 * for each pick through sortBy and checks the row order after every pick.
 */
package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.StorageListActivity;
import com.velrelin.yuwei.fragment.SDStorageFileSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchAndSortTest extends PhoneStorage {

    @Test
    public void searchFindsFilesByName() throws Exception {
        // Unlike the files in the sort test, these are also given rows in the media provider.
        file("Download/report.pdf", 10, 3000, MediaStore.Files.getContentUri("external"), "application/pdf");
        file("Music/repeat.mp3", 10, 3000, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg");
        file("Music/song.mp3", 10, 3000, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg");

        StorageListActivity screen = tapHome(R.id.rl_local_storage);
        screen.findViewById(R.id.rl_search).performClick();
        AppHost.pump(300);
        View search = null;
        // The search view is taken from the SDStorageFileSearchFragment that the fragment manager
        // holds after the click.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SDStorageFileSearchFragment) {
                search = f.getView();
            }
        }
        EditText box = (EditText) search.findViewById(R.id.edt_search);
        assertTrue(box.isShown());
        // "rep" matches repeat.mp3 and report.pdf but not song.mp3; the pump leaves time for the
        // results to show.
        box.setText("rep");
        AppHost.pump(1000);
        ListView list = ((PullToRefreshListView) search.findViewById(R.id.file_listview)).getRefreshableView();
        assertEquals(Arrays.asList("repeat.mp3", "report.pdf"), shown(list, R.id.file_name));
    }

    @Test
    public void titlePopupSortsBySizeThenReversesAndKeepsTheOrderForAnotherKey() throws Exception {
        // Sizes 30, 10 and 20 differ from the name order, so each sort gives a visibly different
        // list.
        file("a.txt", 30, 3000, null, null);
        file("b.txt", 10, 1000, null, null);
        file("c.txt", 20, 2000, null, null);
        StorageListActivity screen = tapHome(R.id.rl_local_storage);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.file_listview)).getRefreshableView();
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), shown(list, R.id.file_name));

        sortBy(screen, R.id.rl_sort_size);
        // The first pick of size sorts ascending: b 10, c 20, a 30.
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), shown(list, R.id.file_name));
        // Picking size again reverses it to a 30, c 20, b 10, and the size row stays marked as
        // selected.
        PopupWindow popup = sortBy(screen, R.id.rl_sort_size);
        assertTrue(popup.getContentView().findViewById(R.id.rl_sort_size).isSelected());
        assertEquals(Arrays.asList("a.txt", "c.txt", "b.txt"), shown(list, R.id.file_name));
        sortBy(screen, R.id.rl_sort_name);
        // Switching to name keeps the descending direction, giving c, b, a.
        assertEquals(Arrays.asList("c.txt", "b.txt", "a.txt"), shown(list, R.id.file_name));
    }

    private PopupWindow sortBy(StorageListActivity screen, int row) {
        screen.findViewById(R.id.title_text).performClick();
        // The popup is not part of the screen's views, so it is fetched as the latest popup window
        // the shadow application saw.
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(row).performClick();
        AppHost.pump(200);
        return popup;
    }
}
