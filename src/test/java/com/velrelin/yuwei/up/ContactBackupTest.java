/*
 * Backs up the phone's contacts as a vCard file on the box's share, restores after a contact and a
 * phone number are deleted, and checks that the restore adds only what is missing, onto the right
 * raw contacts. Contacts are seeded as raw contacts plus data rows through the contacts provider.
 * Helpers query ids and "value/type" strings back. A second test points the app at an unused port
 * so the backup has nowhere to go.
 */
package com.velrelin.yuwei.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.ContactActivity;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.activity.OtherMoreActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactBackupTest extends BackupFixture {

    @Test
    public void backUpThenRestoreAddsWhatIsMissingThenDeleteTheBackup() throws Exception {
        // Alice is two raw contacts joined into one contact, so contact ids and raw ids differ.
        long alice = addContact("Alice", null, new String[]{"111", "2"}, new String[0]);
        // The second Alice raw contact is joined into the first one's contact, giving three
        // contacts from four raw contacts.
        addContact("Alice", contactOf(alice), new String[0], new String[]{"alice@home.example", "1"});
        // Bob's raw contact id is kept to check later that the restored phone lands on his
        // existing raw contact. Type 2 is a mobile phone and type 3 is a work phone.
        long bob = addContact("Bob", null, new String[]{"222", "2", "223", "3"}, new String[]{"bob@work.example", "2"});
        // Carol has two phones and a home e-mail (type 1), and she will be deleted as a whole.
        addContact("Carol", null, new String[]{"333", "2", "334", "3"}, new String[]{"carol@home.example", "1"});

        ContactActivity screen = openContacts();
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) screen.findViewById(R.id.listview))
                .getRefreshableView();
        // The screen shows its empty view before any backup exists.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());

        UpHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.up_backup_now));
        UpHost.pumpUntil(() -> UpHost.rows(list) == 1);
        assertEquals(screen.getString(R.string.contact_backup_success), ShadowToast.getTextOfLatestToast());
        File[] files = new File(share, ".backup/.contacts").listFiles();
        assertEquals(1, files.length);
        // Three contacts exist, and the backup file name is expected to end in _3.
        assertTrue(files[0].getName().endsWith("_3.vcf"));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());

        // On the phone: Carol is deleted, Bob loses his work phone.
        resolver.delete(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME + "=?", new String[]{"Carol"});
        // Deleting by data1 removes only Bob's work phone row, leaving his other phone and his
        // e-mail.
        resolver.delete(Data.CONTENT_URI, "data1=?", new String[]{"223"});

        UpHost.row(list, 0).findViewById(R.id.operation_restore).performClick();
        UpHost.confirm();
        // The restore reports its result in a dialog formatted with the count 2. Carol and Bob are
        // the two contacts that lost data.
        UpHost.awaitDialog(screen.getString(R.string.contact_restore_count, 2));

        // Carol comes back whole: two phones and an e-mail with their types.
        assertEquals(list("333/2", "334/3", "carol@home.example/1"), dataOf("Carol"));
        // Bob gets his phone back on his own raw contact; Alice is left as she was.
        assertEquals(list("222/2", "223/3", "bob@work.example/2"), dataOf("Bob"));
        // The restored 223 belongs to Bob's original raw contact rather than to a newly created
        // one.
        assertEquals(bob, rawWith("223"));
        assertEquals(list("111/2", "alice@home.example/1"), dataOf("Alice"));
        // Still three contacts, so nothing was duplicated, including Alice, who was unchanged.
        assertEquals(3, count(Contacts.CONTENT_URI));

        UpHost.row(list, 0).findViewById(R.id.operation_delete).performClick();
        UpHost.confirm();
        UpHost.pumpUntil(() -> UpHost.rows(list) == 0);
        // Deleting the row removes the vCard from the share.
        assertEquals(0, new File(share, ".backup/.contacts").listFiles().length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void backUpWithoutTheShareSaysItFailed() throws Exception {
        addContact("Dan", null, new String[]{"444", "2"}, new String[0]);
        ContactActivity screen = openContacts();
        // The box's share is gone: nothing listens where the app looks for it.
        String port = GlobalConsts.PORT;
        GlobalConsts.PORT = ":1";
        GlobalConsts.initIP("127.0.0.1");
        try {
            UpHost.clickText(screen.getWindow().getDecorView(), screen.getString(R.string.up_backup_now));
            UpHost.pumpUntil(() -> screen.getString(R.string.contact_backup_fail).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(screen.getString(R.string.contact_backup_fail), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so that a failed assertion still leaves the real port for later
            // tests.
            GlobalConsts.PORT = port;
            GlobalConsts.initIP("127.0.0.1");
        }
    }

    /** More -> Backup and restore -> Contacts, as the user goes. */
    private ContactActivity openContacts() {
        UpHost.startConnected();
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        UpHost.clickText(more.getWindow().getDecorView(), more.getString(R.string.web_more_backup));
        Activity hub = UpHost.next(more);
        GridView grid = (GridView) hub.findViewById(R.id.gridview);
        // Grid position 1 opens the Contacts screen.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        ContactActivity screen = (ContactActivity) UpHost.next(hub);
        // Waits for the first load to finish so callers see the settled empty or filled state.
        UpHost.pumpUntil(() -> screen.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        return screen;
    }

    /** Adds a raw contact (joined into contactId when given) with name, phones and e-mails (value, type pairs). */
    private long addContact(String name, Long contactId, String[] phones, String[] emails) {
        ContentValues raw = new ContentValues();
        // Without a contact id, the provider creates a new contact for the raw contact.
        if (contactId != null) {
            raw.put(RawContacts.CONTACT_ID, contactId);
        }
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        addData(rawId, StructuredName.CONTENT_ITEM_TYPE, name, null);
        // Phones and e-mails come as value, type pairs, so the step is 2. An array of length 0
        // adds nothing.
        for (int i = 0; i < phones.length; i += 2) {
            addData(rawId, Phone.CONTENT_ITEM_TYPE, phones[i], phones[i + 1]);
        }
        for (int i = 0; i < emails.length; i += 2) {
            addData(rawId, Email.CONTENT_ITEM_TYPE, emails[i], emails[i + 1]);
        }
        return rawId;
    }

    private void addData(long rawId, String mimetype, String data1, String data2) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimetype);
        // data1 and data2 hold the value and type for both phone and e-mail rows, so one helper
        // serves both kinds.
        values.put("data1", data1);
        values.put("data2", data2);
        resolver.insert(Data.CONTENT_URI, values);
    }

    private long contactOf(long rawId) {
        return queryLong(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID, RawContacts._ID + "=" + rawId);
    }

    private long rawWith(String data1) {
        // Returns the raw contact id of the first data row whose value equals data1.
        return queryLong(Data.CONTENT_URI, Data.RAW_CONTACT_ID, "data1='" + data1 + "'");
    }

    /** "value/type" of every phone and e-mail of the contact named name, sorted. */
    private List<String> dataOf(String name) {
        // Takes the first contact with that display name. Data is then gathered by contact, so
        // Alice's phone and e-mail from her two raw contacts come back together.
        long contact = queryLong(Contacts.CONTENT_URI, Contacts._ID, Contacts.DISPLAY_NAME + "='" + name + "'");
        List<String> rows = new ArrayList<>();
        for (Uri uri : new Uri[]{Phone.CONTENT_URI, Email.CONTENT_URI}) {
            Cursor cursor = resolver.query(uri, new String[]{"data1", "data2"}, "contact_id=" + contact, null, null);
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "/" + cursor.getString(1));
            }
            cursor.close();
        }
        Collections.sort(rows);
        return rows;
    }

    private long queryLong(Uri uri, String column, String selection) {
        Cursor cursor = resolver.query(uri, new String[]{column}, selection, null, null);
        // Fails with the URI and selection in the message when no row matches, instead of reading
        // from an empty cursor.
        assertTrue(uri + " " + selection, cursor.moveToFirst());
        long value = cursor.getLong(0);
        cursor.close();
        return value;
    }

    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static List<String> list(String... values) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, values);
        // Sorted here just as dataOf sorts, so expected values can be written in any order.
        Collections.sort(list);
        return list;
    }
}
