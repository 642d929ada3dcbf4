/*
 * Backs up camera pictures to the box's share under Backup/Album/Camera, restores one that was
 * deleted on the phone, then deletes the backup. Each picture is a random 300 KiB file plus a
 * MediaStore row pointing at it. The test opens the Photo album screen from the backup grid and
 * confirms each dialog. It checks the progress dialog, the toasts with their counts, and the file
 * bytes on both sides.
 */
package com.velrelin.yuwei.up;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.OtherMoreActivity;
import com.velrelin.yuwei.activity.PhotoAlbumActivity;
import com.velrelin.yuwei.ui.CircleProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumBackupTest extends BackupFixture {

    @Test
    public void backUpThenRestoreIntoTheCameraFolderThenDeleteTheBackup() throws Exception {
        // The camera writes to <storage>/Camera here, not to the DCIM/Camera default.
        File camera = new File(Environment.getExternalStorageDirectory(), "Camera");
        // Different seeds (1 and 2) give the two pictures different contents.
        File first = photo(camera, "IMG_0001.jpg", 1);
        File second = photo(camera, "IMG_0002.jpg", 2);
        // Read before the file is deleted, so the restored copy can be compared with the original
        // bytes.
        byte[] secondBytes = Files.readAllBytes(second.toPath());

        UpHost.startConnected();
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        UpHost.clickText(more.getWindow().getDecorView(), more.getString(R.string.web_more_backup));
        Activity hub = UpHost.next(more);
        GridView grid = (GridView) hub.findViewById(R.id.gridview);
        // Grid position 0 opens the Photo album screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PhotoAlbumActivity screen = (PhotoAlbumActivity) UpHost.next(hub);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        UpHost.pumpUntil(() -> screen.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.action_backup);
        // The photo backup asks for confirmation before it starts.
        UpHost.confirm();
        // Gives the app 100 ms to show its progress dialog, so the latest dialog is that one.
        AppHost.pump(100);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.findViewById(R.id.circleProgressbar) instanceof CircleProgressBar);
        UpHost.pumpUntil(() -> UpHost.rows(list) == 1);
        // Both pictures were backed up, so the success message is formatted with 2, and the
        // progress dialog must be closed afterwards.
        assertEquals(screen.getString(R.string.photo_album_backup_success_message, 2), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // The camera folder name is kept under Backup/Album on the share.
        File album = new File(share, "Backup/Album/Camera");
        assertArrayEquals(secondBytes, Files.readAllBytes(new File(album, "IMG_0002.jpg").toPath()));
        assertTrue(new File(album, "IMG_0001.jpg").isFile());

        // On the phone the second picture is deleted; the first one stays.
        second.delete();
        // Removes the media row as well as the file, so the phone no longer lists the picture.
        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                new String[]{second.getPath()});

        UpHost.row(list, 0).findViewById(R.id.operation_restore).performClick();
        // The confirmation counts the 2 pictures in the backup, but the success toast counts only
        // the 1 actually restored, since the first picture is still on the phone.
        UpHost.awaitDialog(screen.getString(R.string.photo_album_restore_confirm_message, 2));
        UpHost.confirm();
        UpHost.pumpUntil(() -> screen.getString(R.string.photo_album_restore_success, 1).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(secondBytes, Files.readAllBytes(second.toPath()));
        // The picture that stayed on the phone is still there after the restore.
        assertTrue(first.isFile());

        UpHost.row(list, 0).findViewById(R.id.operation_delete).performClick();
        UpHost.confirm();
        UpHost.pumpUntil(() -> UpHost.rows(list) == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
    }

    /** A camera picture on the phone: the file and its media row. */
    private File photo(File dir, String name, long seed) throws Exception {
        // The Camera folder may not exist yet on the emulated storage.
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] data = new byte[300 * 1024];
        // A seeded Random makes the bytes of each picture the same on every run.
        new Random(seed).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ContentValues values = new ContentValues();
        // The media row points at the file by its path, which is how the deleted picture's row is
        // found again later.
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }
}
