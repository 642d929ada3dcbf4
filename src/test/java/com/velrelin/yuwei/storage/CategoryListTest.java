/*
 * Checks StorageListActivity's category views over files that the inherited file helper registers
 * with a MediaStore collection and a MIME type. Pictures are grouped into album tiles in the grid.
 * Tapping an album lists its files, tapping a file opens ImagePagerActivity on that picture, and
 * back returns to the albums. Music and documents first list folders, then the matching files
 * inside one.
 */
package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.ImagePagerActivity;
import com.velrelin.yuwei.activity.StorageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest extends PhoneStorage {

    @Test
    public void picturesShowAsAlbumsAndAPictureOpensInThePager() throws Exception {
        file("DCIM/Camera/a.jpg", 10, 1000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        file("DCIM/Camera/b.jpg", 10, 2000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        file("Pictures/Shots/c.png", 10, 3000, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png");
        // An audio file is added so the picture view is seen to leave it out of every album.
        file("Music/song.mp3", 10, 3000, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg");

        StorageListActivity screen = tapHome(R.id.tv_local_storage_picture);
        GridView grid = ((PullToRefreshGridView) screen.findViewById(R.id.file_gridview)).getRefreshableView();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.file_listview)).getRefreshableView();
        assertTrue(grid.isShown());
        // Albums are named by the parent folder. Camera holds two pictures, so its tile shows a
        // second thumbnail but no third.
        assertEquals(Arrays.asList("Camera", "Shots"), shown(grid, R.id.name_textview));
        View camera = row(grid, R.id.name_textview, "Camera");
        assertEquals(View.VISIBLE, camera.findViewById(R.id.file_image2).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.file_image3).getVisibility());

        tapRow(grid, R.id.name_textview, "Camera");
        AppHost.pump(500);
        assertTrue(list.isShown());
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), shown(list, R.id.file_name));

        // b.jpg is the second picture of its album, so the pager holds 2 pages and opens at index
        // 1.
        tapRow(list, R.id.file_name, "b.jpg");
        ImagePagerActivity pager = (ImagePagerActivity) AppHost.openNext(screen);
        AppHost.pump(300);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.image_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        // Back from an album's file list returns to the album grid instead of leaving the screen.
        screen.onBackPressed();
        AppHost.pump(300);
        assertTrue(grid.isShown());
        assertEquals(Arrays.asList("Camera", "Shots"), shown(grid, R.id.name_textview));
    }

    @Test
    public void musicAndDocumentsListTheirFilesByFolder() throws Exception {
        file("Music/song.mp3", 10, 3000, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg");
        file("Download/report.pdf", 10, 3000, MediaStore.Files.getContentUri("external"), "application/pdf");
        file("Download/notes.txt", 10, 3000, MediaStore.Files.getContentUri("external"), "text/plain");
        file("Download/photo.jpg", 10, 3000, MediaStore.Files.getContentUri("external"), "image/jpeg");

        StorageListActivity screen = tapHome(R.id.tv_local_storage_doc);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.file_listview)).getRefreshableView();
        assertEquals("Documents", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        assertEquals(Arrays.asList("Download"), shown(list, R.id.file_name));
        tapRow(list, R.id.file_name, "Download");
        AppHost.pump(300);
        assertEquals(Arrays.asList("notes.txt", "report.pdf"), shown(list, R.id.file_name));
        // The documents screen is finished before the audio category is opened from the home
        // screen.
        screen.finish();

        screen = tapHome(R.id.tv_local_storage_audio);
        list = ((PullToRefreshListView) screen.findViewById(R.id.file_listview)).getRefreshableView();
        tapRow(list, R.id.file_name, "Music");
        AppHost.pump(300);
        assertEquals(Arrays.asList("song.mp3"), shown(list, R.id.file_name));
    }
}
