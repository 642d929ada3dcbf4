/*
 * Backs up the phone's calendar events to the box's share through the Calendar backup screen,
 * restores them after one is deleted, then deletes the backup. Events are seeded directly through
 * the calendar provider into the second of two calendars. The test walks More, then the backup
 * grid, then the Calendar screen, and pumps until the list reflects each operation. events()
 * renders every event as one sorted string so the whole table can be compared at once.
 */
package com.velrelin.yuwei.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.CalendarActivity;
import com.velrelin.yuwei.activity.OtherMoreActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarBackupTest extends BackupFixture {

    @Before
    public void grantPermissions() {
        // Both read and write are granted, because the screen reads events for the backup and
        // inserts them on restore.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void backUpThenRestoreBringsBackARecurringEventThenDeleteTheBackup() throws Exception {
        // the phone's first calendar is read-only (holidays); its own calendar is the second
        addCalendar(Calendars.CAL_ACCESS_READ);
        // addEvent hard-codes calendar id 2, which relies on this being the second calendar
        // inserted.
        addCalendar(Calendars.CAL_ACCESS_OWNER);
        // A one-hour event: 1700003600000 - 1700000000000 = 3600000 ms.
        addEvent("Dentist", 1700000000000L, 1700003600000L, null, null);
        // A recurring event with no end time, defined by its rule and a one-hour duration instead,
        // so the restore has to carry RRULE and DURATION.
        addEvent("Team meeting", 1700100000000L, null, "FREQ=WEEKLY;BYDAY=MO", "P1H");
        // A null title checks how the backup handles a missing value.
        addEvent(null, 1700200000000L, 1700203600000L, null, null);

        UpHost.startConnected();
        OtherMoreActivity more = AppHost.open(OtherMoreActivity.class);
        UpHost.clickText(more.getWindow().getDecorView(), more.getString(R.string.web_more_backup));
        Activity hub = UpHost.next(more);
        GridView grid = (GridView) hub.findViewById(R.id.gridview);
        // Grid position 2 opens the Calendar screen. Position and id are passed the same.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        CalendarActivity screen = (CalendarActivity) UpHost.next(hub);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
        // The list is filled asynchronously, and the empty view is meaningful only after the
        // progress view is gone.
        UpHost.pumpUntil(() -> screen.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.action_backup);
        UpHost.pumpUntil(() -> UpHost.rows(list) == 1);
        File[] files = new File(share, ".backup/.events").listFiles();
        assertEquals(1, files.length);
        // Three events were seeded, and the file name is expected to end in _3.
        assertTrue(files[0].getName().endsWith("_3.db"));

        // Removes the recurring event on the phone, so the restore has something missing to bring
        // back.
        resolver.delete(Events.CONTENT_URI, Events.TITLE + "=?", new String[]{"Team meeting"});

        UpHost.row(list, 0).findViewById(R.id.operation_restore).performClick();
        // Presses the positive button of the restore confirmation.
        UpHost.confirm();
        UpHost.pumpUntil(() -> screen.getString(R.string.calendar_restore_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.calendar_restore_success), ShadowToast.getTextOfLatestToast());
        // Restore appends: the dentist twice, the weekly meeting back with its rule and duration,
        // and the untitled event again with an empty title.
        assertEquals(list(" 1700200000000-1700203600000 null null",
                "Dentist 1700000000000-1700003600000 null null",
                "Dentist 1700000000000-1700003600000 null null",
                "Team meeting 1700100000000-null FREQ=WEEKLY;BYDAY=MO P1H",
                "null 1700200000000-1700203600000 null null"), events());
        // into the calendar that takes events, none into the read-only one
        Cursor readOnly = resolver.query(Events.CONTENT_URI, new String[]{Events._ID}, Events.CALENDAR_ID + "=?", new String[]{"1"}, null);
        // Calendar id 1 is the read-only calendar added first. It must hold no events after the
        // restore.
        assertEquals(0, readOnly.getCount());
        readOnly.close();

        // The list has one backup row, at position 0, which both the restore and the delete
        // target.
        UpHost.row(list, 0).findViewById(R.id.operation_delete).performClick();
        UpHost.confirm();
        UpHost.pumpUntil(() -> UpHost.rows(list) == 0);
        // Deleting the row also removes the backup file from the share.
        assertEquals(0, new File(share, ".backup/.events").listFiles().length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
    }

    private void addCalendar(int accessLevel) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        resolver.insert(Calendars.CONTENT_URI, values);
    }

    private void addEvent(String title, long start, Long end, String rrule, String duration) {
        ContentValues values = new ContentValues();
        // Every seeded event goes into the calendar with id 2, the writable one.
        values.put(Events.CALENDAR_ID, 2);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, end);
        values.put(Events.RRULE, rrule);
        values.put(Events.DURATION, duration);
        // An event time zone is set on every event alongside the start time.
        values.put(Events.EVENT_TIMEZONE, "UTC");
        resolver.insert(Events.CONTENT_URI, values);
    }

    private List<String> events() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = resolver.query(Events.CONTENT_URI,
                new String[]{Events.TITLE, Events.DTSTART, Events.DTEND, Events.RRULE, Events.DURATION}, null, null, null);
        while (cursor.moveToNext()) {
            // String concatenation prints null values as "null", so a missing end, rule or
            // duration shows up literally in the compared string.
            rows.add(cursor.getString(0) + " " + cursor.getString(1) + "-" + cursor.getString(2) + " "
                    + cursor.getString(3) + " " + cursor.getString(4));
        }
        cursor.close();
        // Sorting makes the comparison independent of provider row order. A leading space sorts
        // before D, T and n, so the restored empty-title event comes first and the original
        // null-title one comes last.
        Collections.sort(rows);
        return rows;
    }

    /**
     * Keeps the given order unsorted, so the expected values must be written already sorted.
     */
    private static List<String> list(String... values) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, values);
        return list;
    }
}
