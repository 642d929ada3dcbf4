/*
 * Checks what happens when a file row is tapped on the local storage screen, and how the picture
 * grid hands over to the pager. Viewer apps are registered with Robolectric's package manager so
 * that view intents for text and audio resolve. Each tap is then read back as the next started
 * intent, and an unknown extension goes through a type dialog first. After the taps, the test
 * reads the opened-file history from its database for this device id. The second test starts the
 * grid directly with three image URIs and follows the tap into the pager.
 */
package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.ImageGridActivity;
import com.velrelin.yuwei.activity.ImagePagerActivity;
import com.velrelin.yuwei.activity.StorageListActivity;
import com.velrelin.yuwei.dao.PathInfoDao;
import com.velrelin.yuwei.model.PathInfo;
import com.velrelin.yuwei.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest extends PhoneStorage {

    /** A viewer app for one MIME pattern, as installed on a phone. */
    private void installViewer(String name, String mimeType) throws Exception {
        // The package and class names are made up; the shadow package manager only needs a
        // component to attach the filter to.
        ComponentName viewer = new ComponentName("org.example." + name, "org.example." + name + ".View");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit view intents started by an activity carry the default category, so a filter
        // without it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void filesOpenInTheViewerOfTheirTypeAndGoIntoHistory() throws Exception {
        installViewer("text", "text/*");
        installViewer("audio", "audio/*");
        File notes = file("notes.txt", 10, 1000, null, null);
        File song = file("song.mp3", 10, 1000, null, null);
        // No viewer is registered for this file, and its extension has no known type.
        file("data.xyz", 10, 1000, null, null);
        StorageListActivity screen = tapHome(R.id.rl_local_storage);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.file_listview)).getRefreshableView();

        tapRow(list, R.id.file_name, "notes.txt");
        // Each call takes the oldest started intent off the shadow's queue, so the next check sees
        // the following tap.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(notes), view.getData());

        tapRow(list, R.id.file_name, "song.mp3");
        view = shadowOf(screen).getNextStartedActivity();
        assertEquals("audio/mpeg", view.getType());
        assertEquals(Uri.fromFile(song), view.getData());

        // An unknown type asks what the file is, then opens it as that
        tapRow(list, R.id.file_name, "data.xyz");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The first entry of the type dialog is the text type; clicking it makes the screen start
        // a text/plain view intent for the file.
        assertEquals(screen.getString(R.string.dialog_type_text), ask.getListView().getAdapter().getItem(0).toString());
        shadowOf(ask).clickOnItem(0);
        assertEquals("text/plain", shadowOf(screen).getNextStartedActivity().getType());

        // Gives the history writes time to land before the database is read.
        AppHost.pump(300);
        PathInfoDao history = new PathInfoDao(screen);
        List<PathInfo> opened = history.getInfosByDevice(AndroidUtils.getDeviceID(screen));
        history.closeDb();
        // All three taps are recorded, including the file opened through the dialog.
        assertEquals(3, opened.size());
        boolean hasNotes = false;
        for (PathInfo info : opened) {
            // The |= keeps the flag true once any row matches both the path and the name.
            hasNotes |= info.path.equals(notes.getPath()) && info.name.equals("notes.txt");
        }
        assertTrue(hasNotes);
    }

    @Test
    public void imageGridShowsThePicturesAndOpensThePagerAtTheTappedOne() throws Exception {
        ArrayList<String> images = new ArrayList<String>();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            images.add(Uri.fromFile(file("DCIM/" + name, 10, 1000, null, null)).toString());
        }
        Intent intent = new Intent(AppHost.app(), ImageGridActivity.class);
        // These are local files, not network ones, so the grid loads plain file URIs.
        intent.putExtra("isSmb", false);
        intent.putStringArrayListExtra(GlobalConsts.Extra.IMAGES, images);
        ImageGridActivity grid = AppHost.open(ImageGridActivity.class, intent);
        AppHost.pump(300);
        GridView pictures = (GridView) grid.findViewById(R.id.activtiy_photo_grid);
        assertEquals(3, pictures.getChildCount());

        // Taps the third picture, at position 2.
        pictures.performItemClick(pictures.getChildAt(2), 2, 0);
        ImagePagerActivity pager = (ImagePagerActivity) AppHost.openNext(grid);
        AppHost.pump(300);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.image_pager);
        assertEquals(3, pages.getAdapter().getCount());
        // The pager holds all three pictures and starts at the tapped one; the grid has also
        // finished itself.
        assertEquals(2, pages.getCurrentItem());
        assertTrue(grid.isFinishing());
    }
}
