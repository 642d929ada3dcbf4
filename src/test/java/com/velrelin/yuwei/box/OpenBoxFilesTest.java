/*
 * Checks how each kind of file on the box disk is opened from the "All files" list, in one
 * Robolectric run. Viewer apps are registered first so that view intents can resolve. The share's
 * content is written next, and only then is the app started. The test taps rows and reads back the
 * intents the box activity started. Documents are downloaded whole into the cache dir, while media
 * and pictures are served through URLs of the app's local HTTP streamer, which get() fetches to
 * check the bytes it serves.
 */
package com.velrelin.yuwei.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.ImageGridActivity;
import com.velrelin.yuwei.activity.ImagePagerActivity;
import com.velrelin.yuwei.model.ImageInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenBoxFilesTest {

    /**
     * Set only once the box exists, so tearDown stops it only if setup got that far.
     */
    private BoxApp app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    /** A viewer app for one MIME pattern, as installed on a phone. */
    private static void installViewer(String name, String mimeType) throws Exception {
        // Registers a fake activity whose filter takes ACTION_VIEW with the default category, the
        // given MIME pattern and both the http and file schemes. That way a view intent carrying
        // either a cached file path or a streamer http URL finds a handler.
        ComponentName viewer = new ComponentName("org.example." + name, "org.example." + name + ".View");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        filter.addDataScheme("http");
        filter.addDataScheme("file");
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void documentsDownloadThenOpenMediaStreamsAndPicturesShowThroughTheStreamer() throws Exception {
        installViewer("pdf", "application/pdf");
        installViewer("music", "audio/*");
        installViewer("video", "video/*");
        app = BoxApp.box();
        byte[] pdf = "%PDF-1.4 manual".getBytes();
        BoxShare.write(app.disk, "manual.pdf", pdf);
        BoxShare.write(app.disk, "song.mp3", "ID3-song-bytes");
        BoxShare.write(app.disk, "movie.mp4", "mp4-movie");
        BoxShare.write(app.disk, "movie.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        BoxShare.write(app.disk, "Photos/a.jpg", "jpeg-a");
        BoxShare.write(app.disk, "Photos/b.jpg", "jpeg-b");
        app.start();
        Activity box = app.openDisk("All files");

        // the share is down while the PDF downloads: nothing opens, nothing is left in the cache
        BoxShare.down();
        BoxApp.tap(box, "manual.pdf");
        AppHost.pump(2000);
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after the previous check.
        assertNull(shadowOf(box).getNextStartedActivity());
        File cached = new File(AppHost.app().getCacheDir(), "manual.pdf");
        assertFalse(cached.exists());
        // back up: the whole file is downloaded to the cache and handed to the PDF viewer
        BoxShare.up();
        BoxApp.tap(box, "manual.pdf");
        AppHost.pump(2000);
        Intent view = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(cached.getPath(), view.getData().getPath());
        assertArrayEquals(pdf, Files.readAllBytes(cached.toPath()));

        // the song is streamed by name through the phone's streamer, and players can seek
        BoxApp.tap(box, "song.mp3");
        // Read without pumping first: the song's intent is expected as soon as the tap returns.
        view = shadowOf(box).getNextStartedActivity();
        assertEquals("audio/mpeg", view.getType());
        assertTrue(view.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/song"));
        assertEquals("ID3-song-bytes", get(view.getDataString(), null));
        // The range bytes=4-7 is inclusive, so of "ID3-song-bytes" it returns characters 4 to 7,
        // "song", which shows the streamer answers partial requests.
        assertEquals("song", get(view.getDataString(), "bytes=4-7"));

        // the movie too, with its subtitle downloaded beside it
        BoxApp.tap(box, "movie.mp4");
        AppHost.pump(1000);
        view = shadowOf(box).getNextStartedActivity();
        assertEquals("video/mp4", view.getType());
        assertEquals("mp4-movie", get(view.getDataString(), null));
        // The subtitle reaches the player as a local file path in the mc_subtitle_file extra, and
        // reading it back checks that the whole .srt arrived.
        String subtitle = view.getStringExtra("mc_subtitle_file");
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHello\n", new String(Files.readAllBytes(new File(subtitle).toPath())));

        // pictures open in the grid, then the pager, both loading from the streamer's /smb= URLs
        BoxApp.tap(box, "Photos");
        AppHost.pump(1000);
        // Tapping b.jpg, the second picture in Photos, opens the grid rather than a viewer app.
        BoxApp.tap(box, "b.jpg");
        Activity grid = AppHost.openNext(box);
        assertTrue(grid instanceof ImageGridActivity);
        AppHost.pump(500);
        GridView pictures = (GridView) grid.findViewById(R.id.activtiy_photo_grid);
        assertEquals(2, pictures.getAdapter().getCount());
        String url = ((ImageInfo) pictures.getAdapter().getItem(1)).path;
        assertTrue(url.contains("/smb=smb://"));
        assertEquals("jpeg-b", get(url, null));
        // Clicking position 1 opens the pager on that same picture, hence getCurrentItem() is 1
        // while both pictures are paged.
        pictures.performItemClick(pictures.getChildAt(1), 1, 0);
        Activity pager = AppHost.openNext(grid);
        assertTrue(pager instanceof ImagePagerActivity);
        AppHost.pump(500);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.image_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
    }

    /**
     * Fetches url with BoxShare, passing range (null for the whole resource), and returns the
     * response body as a string.
     */
    private static String get(String url, String range) throws Exception {
        return BoxShare.body(BoxShare.get(url, range));
    }
}
