/*
 * Exercises StorageListActivity's file editing on real files under sd: new folder, copy and paste,
 * rename, delete with confirmation, select-all copy, and move. Each step is checked both on disk
 * and in the visible list. Progress dialogs must be attached to the screen's own window.
 */
package com.velrelin.yuwei.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.StorageListActivity;
import com.velrelin.yuwei.ui.CustomProgressDialog;
import com.velrelin.yuwei.ui.FileProcessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest extends PhoneStorage {

    @Test
    public void newFolderCopyPasteRenameAndDeleteWithConfirmation() throws Exception {
        file("notes.txt", 10, 1000, null, null);
        StorageListActivity screen = tapHome(R.id.rl_local_storage);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.file_listview)).getRefreshableView();

        // New folder
        screen.findViewById(R.id.new_text).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.text)).setText("Work");
        // The folder is created only when the dialog's positive button is clicked, and the list
        // refreshes after the pump.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump(300);
        assertTrue(new File(sd, "Work").isDirectory());
        assertEquals(Arrays.asList("notes.txt", "Work"), shown(list, R.id.file_name));

        // Select by long press, copy, open the folder, paste: the copy progress shows on this screen
        longPressRow(list, R.id.file_name, "notes.txt");
        // A long press puts the row into selection, which enables copy.
        assertTrue(screen.findViewById(R.id.btn_copy).isEnabled());
        screen.findViewById(R.id.btn_copy).performClick();
        assertTrue(screen.findViewById(R.id.btn_paste).isShown());
        // The paste bar counts the files waiting to be pasted, here 1.
        assertEquals(screen.getString(R.string.paste_files, 1),
                ((TextView) screen.findViewById(R.id.paste_files_textview)).getText().toString());
        tapRow(list, R.id.file_name, "Work");
        AppHost.pump(500);
        screen.findViewById(R.id.btn_paste).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileProcessDialog);
        // The copy progress is a FileProcessDialog whose context resolves to this activity.
        assertTrue(shownOn(ShadowDialog.getLatestDialog(), screen));
        AppHost.pump(2000);
        assertEquals(10, new File(sd, "Work/notes.txt").length());
        assertTrue(new File(sd, "notes.txt").exists());
        // Inside Work only the copy is listed, while the original stays at the root, and the paste
        // bar goes away once the paste is done.
        assertEquals(Arrays.asList("notes.txt"), shown(list, R.id.file_name));
        assertFalse(screen.findViewById(R.id.btn_paste).isShown());

        // Rename from the row's action sheet
        row(list, R.id.file_name, "notes.txt").findViewById(R.id.file_info).performClick();
        // The info button opens an action sheet; its rename item is found by its visible label.
        sheetItem(screen, screen.getString(R.string.operation_rename)).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.rename_edit);
        assertEquals("notes.txt", name.getText().toString());
        name.setText("todo.txt");
        rename.findViewById(R.id.rename_positive).performClick();
        AppHost.pump(300);
        assertEquals(Arrays.asList("todo.txt"), shown(list, R.id.file_name));
        assertTrue(new File(sd, "Work/todo.txt").exists());

        // Back up, select the folder, delete after confirming: the progress shows on this screen
        screen.onBackPressed();
        AppHost.pump(500);
        longPressRow(list, R.id.file_name, "Work");
        screen.findViewById(R.id.btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Delete waits for confirmation, so the folder is still on disk while the dialog is up.
        assertTrue(new File(sd, "Work").exists());
        confirm.findViewById(R.id.alert_positive).performClick();
        AppHost.pump(1000);
        assertFalse(new File(sd, "Work").exists());
        assertEquals(Arrays.asList("notes.txt"), shown(list, R.id.file_name));
        // The delete progress dialog may no longer be the latest one, so every dialog shown is
        // scanned for a CustomProgressDialog on this screen.
        boolean progressOnScreen = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progressOnScreen |= d instanceof CustomProgressDialog && shownOn(d, screen);
        }
        assertTrue(progressOnScreen);
    }

    @Test
    public void selectAllCopyKeepsBothNamesAndMovePastesIntoAFolder() throws Exception {
        file("README", 5, 1000, null, null);
        file("notes.txt", 10, 1000, null, null);
        new File(sd, "Dest").mkdirs();
        StorageListActivity screen = tapHome(R.id.rl_local_storage);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.file_listview)).getRefreshableView();

        screen.findViewById(R.id.edit_text).performClick();
        screen.findViewById(R.id.select_all_text).performClick();
        AppHost.pump(200);
        // In selection mode a tap toggles Dest out of the selection instead of opening it; no
        // "Dest 1" appears after the paste.
        tapRow(list, R.id.file_name, "Dest");
        screen.findViewById(R.id.btn_copy).performClick();
        screen.findViewById(R.id.btn_paste).performClick();
        AppHost.pump(2000);
        assertEquals(Arrays.asList("Dest", "notes 1.txt", "notes.txt", "README", "README 1"), shown(list, R.id.file_name));
        // The copy keeps the original's size of 5.
        assertEquals(5, new File(sd, "README 1").length());

        screen.findViewById(R.id.edit_text).performClick();
        tapRow(list, R.id.file_name, "README");
        tapRow(list, R.id.file_name, "notes.txt");
        // After move, tapping Dest opens it and the paste there places both files.
        screen.findViewById(R.id.btn_move).performClick();
        tapRow(list, R.id.file_name, "Dest");
        AppHost.pump(500);
        screen.findViewById(R.id.btn_paste).performClick();
        AppHost.pump(1000);
        assertEquals(Arrays.asList("notes.txt", "README"), shown(list, R.id.file_name));
        assertEquals(10, new File(sd, "Dest/notes.txt").length());
        screen.onBackPressed();
        AppHost.pump(500);
        // The root keeps Dest and the two suffixed copies; the moved originals are gone from it.
        assertEquals(Arrays.asList("Dest", "notes 1.txt", "README 1"), shown(list, R.id.file_name));
    }

    /** True when the dialog belongs to that screen's window. */
    private static boolean shownOn(Dialog dialog, Activity screen) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && context != screen) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == screen;
    }

    /**
     * Searches only direct children of alertview_items for a TextView with exactly that text, and
     * fails with AssertionError when none matches.
     */
    private static View sheetItem(StorageListActivity screen, String text) {
        ViewGroup items = (ViewGroup) screen.findViewById(R.id.alertview_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item instanceof TextView && text.equals(((TextView) item).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no sheet item " + text);
    }
}
