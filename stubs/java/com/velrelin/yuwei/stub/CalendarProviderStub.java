/*
 * Plain stand-in of Android's calendar provider (authority com.android.calendar) for runs and tests
 * under Robolectric, which has none: the events and calendars tables in an in-memory SQLite
 * database. Like the real provider, an event needs calendar_id, dtstart and eventTimezone, and a
 * dtend unless it recurs (rrule), in which case it needs a duration. URIs: events (query, insert, delete) and
 * calendars (query, and insert as the sync adapter that adds a calendar: _id, calendar_access_level).
 */
package com.velrelin.yuwei.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class CalendarProviderStub extends ContentProvider {
    private static final String[] COLUMNS = {"calendar_id", "title", "eventLocation", "description", "dtstart",
            "dtend", "duration", "rrule", "allDay", "eventStatus", "eventTimezone"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT,"
                + " allDay INTEGER DEFAULT 0, eventStatus INTEGER, eventTimezone TEXT)");
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_access_level INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("calendars".equals(table(uri))) {
            return ContentUris.withAppendedId(uri, db.insertOrThrow("calendars", null, values));
        }
        if (values.getAsLong("calendar_id") == null || values.getAsLong("dtstart") == null
                || TextUtils.isEmpty(values.getAsString("eventTimezone"))) {
            throw new IllegalArgumentException("calendar_id, dtstart and eventTimezone are required");
        }
        boolean recurs = !TextUtils.isEmpty(values.getAsString("rrule"));
        if (recurs ? TextUtils.isEmpty(values.getAsString("duration")) : values.getAsLong("dtend") == null) {
            throw new IllegalArgumentException(recurs ? "a recurring event needs a duration" : "dtend is required");
        }
        ContentValues row = new ContentValues();
        for (String key : COLUMNS) {
            if (values.containsKey(key)) {
                row.put(key, values.getAsString(key));
            }
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("events", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        if (!"/events".equals(uri.getPath()) && !"/calendars".equals(uri.getPath())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getPath().substring(1);
    }
}
