/*
 * Checks that category lists are read from a saved index of the whole share, not the live folders,
 * and that pulling a list down rescans the category. The About screen is opened to build the
 * index, then a file is added behind its back. The Music list must still show only the indexed
 * files, each once, until a pull-to-refresh brings the new one in.
 */
package com.velrelin.yuwei.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.AboutActivity;
import com.velrelin.yuwei.fragment.SettingFragment;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareIndexTest {

    private BoxApp app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void fullIndexFeedsTheCategoryListsAndARescanReplacesTheirRows() throws Exception {
        app = BoxApp.box();
        BoxShare.write(app.disk, "Music/song.mp3", "mp3");
        BoxShare.write(app.disk, "Music/live.flac", "flac");
        BoxShare.write(app.disk, "notes.txt", "n");
        app.start();
        // the About screen (re)builds the index of the whole share, each time it opens
        for (int i = 0; i < 2; i++) {
            // Running the loop twice opens About and rebuilds the index two times. The later
            // checks that each file appears once show that a rebuild adds no duplicate rows.
            app.main.findViewById(R.id.tv_tab_setting).performClick();
            app.main.findFragment(SettingFragment.class).getView().findViewById(R.id.rl_setting_about_us).performClick();
            Activity about = AppHost.openNext(app.main);
            assertTrue(about instanceof AboutActivity);
            AppHost.pump(3000);
            about.finish();
            AppHost.pump(200);
        }
        // Written after the index was built, so only a rescan can list it.
        BoxShare.write(app.disk, "Music/fresh.mp3", "mp3");
        app.main.findViewById(R.id.tv_tab_storage).performClick();

        // the Music list comes from the index: its files once each, not the file added since
        Activity music = app.openDisk("Music");
        // The category opens on albums, and tapping the Music folder lists its files.
        BoxApp.tap(music, "Music");
        AppHost.pump(500);
        List<String> rows = BoxApp.texts(music);
        assertEquals(1, Collections.frequency(rows, "song.mp3"));
        assertEquals(1, Collections.frequency(rows, "live.flac"));
        assertFalse(rows.contains("fresh.mp3"));

        // pulling the list down scans the category again
        music.findViewById(R.id.back_text).performClick();
        // back_text returns to the album level, where the list can be pulled.
        AppHost.pump(500);
        // pull() drags the file list down, and the 3000 ms pump gives the rescan time before Music
        // is opened again.
        BoxApp.pull(music.findViewById(R.id.file_listview));
        AppHost.pump(3000);
        BoxApp.tap(music, "Music");
        AppHost.pump(500);
        rows = BoxApp.texts(music);
        assertEquals(1, Collections.frequency(rows, "song.mp3"));
        assertEquals(1, Collections.frequency(rows, "fresh.mp3"));
    }
}
