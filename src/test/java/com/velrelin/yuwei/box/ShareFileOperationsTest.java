package com.velrelin.yuwei.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.fragment.StorageHomeFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareFileOperationsTest {

    private BoxApp app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void fileOperationsOnTheShareAndTransfersBothWays() throws Exception {
        // External storage must report mounted before getExternalStorageDirectory() serves as the
        // phone's root, both for holiday.jpg and for the later paste target.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File phone = Environment.getExternalStorageDirectory();
        // 700 KB of zeros, compared byte for byte after it is pasted into Trips.
        File holiday = BoxShare.write(phone, "holiday.jpg", new byte[700 * 1024]);
        app = BoxApp.box();
        // A second directory, registered on the box as a USB disk before start(), which receives
        // the moves at the end.
        File sdb1 = BoxShare.disk("sdb1");
        app.box.state().addUsbDisk(1, "STICK", "sdb1", 1000, 10);
        BoxShare.write(app.disk, "notes.txt", "notes");
        BoxShare.write(app.disk, "Docs/manual.pdf", "pdf");
        BoxShare.write(app.disk, "song.mp3", "mp3");
        app.start();
        Activity box = app.openDisk("All files");

        // new folder on the share
        box.findViewById(R.id.new_text).performClick();
        // The new-folder prompt is the latest AlertDialog, and its text field is R.id.text.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.text)).setText("Trips");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump(1000);
        assertTrue(new File(app.disk, "Trips").isDirectory());
        assertTrue(BoxApp.texts(box).contains("Trips"));

        // rename and delete from a row's action sheet
        sheet(box, "notes.txt", box.getString(R.string.operation_rename));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_edit)).setText("todo.txt");
        rename.findViewById(R.id.rename_positive).performClick();
        AppHost.pump(1000);
        assertTrue(new File(app.disk, "todo.txt").exists());
        assertFalse(new File(app.disk, "notes.txt").exists());
        assertTrue(BoxApp.texts(box).contains("todo.txt"));
        sheet(box, "todo.txt", box.getString(R.string.operation_copy));   // to the clipboard, for the phone

        // box file -> phone: paste in the phone's storage
        StorageHomeFragment home = app.main.findFragment(StorageHomeFragment.class);
        home.getView().findViewById(R.id.rl_local_storage).performClick();
        Activity local = AppHost.openNext(app.main);
        AppHost.pump(1000);
        // Paste in the local storage screen writes the clipboard file into the phone root. Its
        // content "notes" proves the renamed file kept the bytes of notes.txt.
        local.findViewById(R.id.btn_paste).performClick();
        AppHost.pump(2000);
        assertArrayEquals("notes".getBytes(), Files.readAllBytes(new File(phone, "todo.txt").toPath()));

        // phone file -> box: copy in the phone's storage, paste into the share's folder
        sheet(local, "holiday.jpg", local.getString(R.string.operation_copy));
        BoxApp.tap(box, "Trips");
        AppHost.pump(1000);
        box.findViewById(R.id.btn_paste).performClick();
        // A longer pump than elsewhere, for the 700 KB upload.
        AppHost.pump(3000);
        assertArrayEquals(Files.readAllBytes(holiday.toPath()), Files.readAllBytes(new File(app.disk, "Trips/holiday.jpg").toPath()));
        assertTrue(BoxApp.texts(box).contains("holiday.jpg"));

        // delete after confirming
        box.findViewById(R.id.back_text).performClick();
        AppHost.pump(1000);
        sheet(box, "todo.txt", box.getString(R.string.operation_delete));
        // Delete asks for confirmation first, and alert_positive gives it.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        AppHost.pump(1000);
        assertFalse(new File(app.disk, "todo.txt").exists());
        assertFalse(BoxApp.texts(box).contains("todo.txt"));

        // move to the box's other disk: the file leaves this disk
        sheet(box, "song.mp3", box.getString(R.string.operation_move));
        // The box list is finished before the second disk opens; the move waits on the clipboard
        // until the paste.
        box.finish();
        // rl_storage_2 opens the second disk, the one backed by sdb1.
        Activity stick = app.openDisk(R.id.rl_storage_2, "All files");
        stick.findViewById(R.id.btn_paste).performClick();
        AppHost.pump(2000);
        assertTrue(new File(sdb1, "song.mp3").exists());
        // Unlike a copy, a move must remove the source from the first disk.
        assertFalse(new File(app.disk, "song.mp3").exists());
        assertTrue(BoxApp.texts(stick).contains("song.mp3"));

        // a folder moved the same way leaves no emptied folder behind
        stick.finish();
        box = app.openDisk("All files");
        sheet(box, "Docs", box.getString(R.string.operation_move));
        box.finish();
        stick = app.openDisk(R.id.rl_storage_2, "All files");
        stick.findViewById(R.id.btn_paste).performClick();
        AppHost.pump(2000);
        assertTrue(new File(sdb1, "Docs/manual.pdf").exists());
        // The whole Docs directory is gone from the first disk, not just the manual.pdf inside it.
        assertFalse(new File(app.disk, "Docs").exists());
    }

    /** Opens the action sheet of the row showing name and taps the item. */
    private static void sheet(Activity screen, String name, String item) {
        // row() finds the row by its text. The sheet opens from the row's file_info button rather
        // than a tap on the row itself. The 300 ms pump lets the chosen action begin before the
        // caller goes on.
        View row = BoxApp.row(screen, name);
        row.findViewById(R.id.file_info).performClick();
        BoxApp.tap(screen, item);
        AppHost.pump(300);
    }
}
