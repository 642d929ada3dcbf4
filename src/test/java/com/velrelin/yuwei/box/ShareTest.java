/*
 * Covers sharing in both directions through the system share sheet. A file on the box is first
 * downloaded to the phone. It is then offered in an ACTION_CHOOSER that wraps an ACTION_SEND whose
 * EXTRA_STREAM points at the downloaded copy. A phone picture sent to MyMainActivity is uploaded
 * to the box disk named Share twice: once from a file Uri, and once from a content Uri of the
 * media provider that refers to the same file. The second upload gets a new name instead of
 * replacing the first.
 */
package com.velrelin.yuwei.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.MyMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private BoxApp app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void boxFileGoesToTheShareSheetAndASharedPhoneFileToTheBoxShareFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 300 KB of zeros in DCIM, the one file both Uris refer to.
        File photo = BoxShare.write(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg", new byte[300 * 1024]);
        app = BoxApp.box();
        File shared = BoxShare.disk("Share");
        BoxShare.write(app.disk, "song.mp3", "ID3-song");
        app.start();
        Activity box = app.openDisk("All files");

        // a box file: downloaded to the phone's cache first, then offered to the share sheet
        View row = BoxApp.row(box, "song.mp3");
        row.findViewById(R.id.file_info).performClick();
        BoxApp.tap(box, box.getString(R.string.operation_share));
        AppHost.pump(2000);
        // The share action starts the chooser only after the 2000 ms pump has let the download
        // finish.
        Intent chooser = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ID3-song", new String(Files.readAllBytes(new File(stream.getPath()).toPath())));

        // a phone file shared to the app from the share sheet is uploaded to the box's Share folder,
        // once by its file:// Uri, once by the content:// Uri a gallery sends
        AppHost.systemProviders();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getPath());
        Uri picture = AppHost.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        for (Uri uri : new Uri[] {Uri.fromFile(photo), picture}) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, uri);
            // setClass sends the intent straight to MyMainActivity, as the chooser would once the
            // app is picked.
            share.setClass(AppHost.app(), MyMainActivity.class);
            AppHost.open(MyMainActivity.class, share);
            AppHost.pump(2000);
        }
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(shared, "beach.jpg").toPath()));
        // The same name arriving twice yields "beach 1.jpg", and the count of 2 shows nothing else
        // was written.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(shared, "beach 1.jpg").toPath()));
        assertEquals(2, shared.list().length);
    }
}
