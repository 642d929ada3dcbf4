/*
 * Covers two screens. CustomCategoryActivity keeps a category name and up to several extensions:
 * it stores them and posts one CustomizeEvent when it is torn down, and shows the stored values on
 * the next open. FileChooserActivity answers another app's ACTION_GET_CONTENT: the user browses
 * folders, and tapping a file finishes the chooser with RESULT_OK and that file's Uri.
 */
package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.CustomCategoryActivity;
import com.velrelin.yuwei.activity.FileChooserActivity;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.event.CustomizeEvent;
import com.velrelin.yuwei.value.CustomizeInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomCategoryAndChooserTest extends PhoneStorage {

    public static class Listener {
        final List<String> names = new ArrayList<String>();

        @Subscribe
        public void onEvent(CustomizeEvent event) {
            names.add(event.name);
        }
    }

    @Test
    public void customCategoryKeepsNameAndExtensionsAndTellsTheApp() {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        // An ActivityController is used so the test decides when the lifecycle ends; storing and
        // posting happen during pause-stop-destroy, so the checks come after that call.
        ActivityController<CustomCategoryActivity> controller = Robolectric.buildActivity(CustomCategoryActivity.class).setup();
        Activity screen = controller.get();
        // The second extension row stays hidden until rl_ext_add is tapped.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_ext2).getVisibility());
        ((EditText) screen.findViewById(R.id.edt_file_name)).setText("Books");
        ((EditText) screen.findViewById(R.id.edt_ext1)).setText("epub");
        screen.findViewById(R.id.rl_ext_add).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_ext2).getVisibility());
        ((EditText) screen.findViewById(R.id.edt_ext2)).setText("mobi ");
        controller.pause().stop().destroy();
        // Unregistering only after destroy means the screen's single event is captured; the list
        // must hold exactly one name.
        EventBus.getDefault().unregister(listener);

        assertEquals(Arrays.asList("Books"), listener.names);
        CustomizeInfo stored = SharedPreferencesHelper.getCustomizeInfo(screen);
        assertEquals("Books", stored.name);
        assertEquals(Arrays.asList("epub", "mobi"), Arrays.asList(stored.ext1, stored.ext2));

        // Reopening shows the stored values. The second extension row is visible because it holds
        // a value, while the third stays hidden.
        screen = AppHost.open(CustomCategoryActivity.class);
        assertEquals("Books", ((EditText) screen.findViewById(R.id.edt_file_name)).getText().toString());
        assertEquals("mobi", ((EditText) screen.findViewById(R.id.edt_ext2)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_ext2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_ext3).getVisibility());
    }

    @Test
    public void fileChooserAnswersAnotherAppsGetContentWithTheFile() throws Exception {
        // Passing null for the collection and MIME type creates the file on disk only, since the
        // chooser browses the file system rather than the media store.
        File notes = file("Documents/notes.txt", 10, 1000, null, null);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        List<ResolveInfo> choosers = AppHost.app().getPackageManager().queryIntentActivities(pick, PackageManager.MATCH_DEFAULT_ONLY);
        // The first activity resolved for an openable GET_CONTENT of any type must be the chooser.
        assertEquals(FileChooserActivity.class.getName(), choosers.get(0).activityInfo.name);

        // Making the intent explicit opens the chooser while keeping the GET_CONTENT action it
        // reacts to.
        pick.setClassName(AppHost.app(), choosers.get(0).activityInfo.name);
        FileChooserActivity chooser = AppHost.open(FileChooserActivity.class, pick);
        AppHost.pump(500);
        ListView list = ((PullToRefreshListView) chooser.findViewById(R.id.file_listview)).getRefreshableView();
        tapRow(list, R.id.file_name, "Documents");
        AppHost.pump(500);
        tapRow(list, R.id.file_name, "notes.txt");
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(Uri.fromFile(notes), shadowOf(chooser).getResultIntent().getData());
    }
}
