/*
 * Plain stand-in of Android's contacts provider (authority com.android.contacts) for runs and
 * tests under Robolectric, which has none. Holds raw contacts, their data rows (mimetype, data1,
 * data2: name, phone number + type, e-mail + type) and the contacts that raw contacts are joined
 * into, in an in-memory SQLite database. A raw contact inserted with a contact_id joins that
 * contact, otherwise it gets a new one; a contact's display_name is its first name row.
 * URIs: contacts, raw_contacts, data, data/phones, data/emails (query, insert, delete).
 */
package com.velrelin.yuwei.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps raw contacts, their data rows and the contacts they join in three tables; queries read two
 * views, which add each data row's contact_id and give each contact its display_name and
 * has_phone_number, while inserts write the tables. Deleting a contact deletes its raw contacts
 * and every raw delete drops contacts left without one; after each delete, data rows whose raw
 * contact is gone are dropped as well.
 */
public class ContactsProviderStub extends ContentProvider {
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
        db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id,"
                + " (SELECT data1 FROM view_data v WHERE v.contact_id = c._id AND v.mimetype = '" + NAME
                + "' ORDER BY v._id LIMIT 1) AS display_name,"
                + " EXISTS (SELECT 1 FROM view_data v WHERE v.contact_id = c._id AND v.mimetype = '" + PHONE
                + "') AS has_phone_number FROM contacts c");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if ("/contacts".equals(path)) {
            return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
        } else if ("/raw_contacts".equals(path)) {
            return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
        } else if ("/data/phones".equals(path)) {
            return db.query("view_data", projection, and("mimetype = '" + PHONE + "'", selection), selectionArgs,
                    null, null, sortOrder);
        } else if ("/data/emails".equals(path)) {
            return db.query("view_data", projection, and("mimetype = '" + EMAIL + "'", selection), selectionArgs,
                    null, null, sortOrder);
        } else if ("/data".equals(path)) {
            return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        long id;
        if ("/raw_contacts".equals(path)) {
            ContentValues row = new ContentValues();
            Long contactId = values.getAsLong("contact_id");
            row.put("contact_id", contactId != null ? contactId : db.insertOrThrow("contacts", "starred", new ContentValues()));
            row.put("account_type", values.getAsString("account_type"));
            row.put("account_name", values.getAsString("account_name"));
            id = db.insertOrThrow("raw_contacts", null, row);
        } else if ("/data".equals(path)) {
            if (values.getAsLong("raw_contact_id") == null || values.getAsString("mimetype") == null) {
                throw new IllegalArgumentException("raw_contact_id and mimetype are required");
            }
            ContentValues row = new ContentValues();
            for (String key : new String[]{"raw_contact_id", "mimetype", "data1", "data2"}) {
                row.put(key, values.getAsString(key));
            }
            id = db.insertOrThrow("data", null, row);
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = uri.getPath();
        int count;
        if ("/contacts".equals(path)) {
            String ids = "SELECT _id FROM view_contacts" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection);
            db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (" + ids + ")", args(selectionArgs));
            count = db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
        } else if ("/raw_contacts".equals(path)) {
            count = db.delete("raw_contacts", selection, selectionArgs);
            db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
        } else if ("/data".equals(path)) {
            count = db.delete("data", selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String and(String clause, String selection) {
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    private static Object[] args(String[] selectionArgs) {
        return selectionArgs == null ? new Object[0] : selectionArgs;
    }
}
