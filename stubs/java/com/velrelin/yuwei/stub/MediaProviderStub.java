/*
 * Plain stand-in of Android's media provider (authority media) for runs and tests under
 * Robolectric, which has none: one files table in an in-memory SQLite database, seen through
 * external/file (all), external/images/media, external/audio/media and external/video/media.
 * Inserting a row with _data does what the media scanner would: it fills the name, title, size,
 * date, MIME type and the folder (bucket) from the file, and the media type from the URI.
 */
package com.velrelin.yuwei.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MediaProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, _size INTEGER, date_modified INTEGER, date_added INTEGER, mime_type TEXT,"
                + " media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int type = mediaType(uri);
        String where = type < 0 ? selection : "media_type = " + type
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        return db.query("files", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = values.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            String name = file.getName();
            String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String folder = file.getParentFile() == null ? "" : file.getParentFile().getPath();
            putIfAbsent(row, "_display_name", name);
            putIfAbsent(row, "title", name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
            putIfAbsent(row, "_size", file.length());
            putIfAbsent(row, "date_modified", file.lastModified() / 1000);
            putIfAbsent(row, "date_added", System.currentTimeMillis() / 1000);
            putIfAbsent(row, "mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            putIfAbsent(row, "bucket_id", String.valueOf(folder.toLowerCase().hashCode()));
            putIfAbsent(row, "bucket_display_name", new File(folder).getName());
        }
        int type = mediaType(uri);
        if (type >= 0) {
            row.put("media_type", type);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int type = mediaType(uri);
        String where = type < 0 ? selection : "media_type = " + type
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        return db.delete("files", where, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** MediaStore's media_type of the URI's table: 1 image, 2 audio, 3 video, -1 all files. */
    private static int mediaType(Uri uri) {
        String path = uri.getPath();
        if (path.matches("/[^/]+/images/media(/.*)?")) {
            return 1;
        } else if (path.matches("/[^/]+/audio/media(/.*)?")) {
            return 2;
        } else if (path.matches("/[^/]+/video/media(/.*)?")) {
            return 3;
        } else if (path.matches("/[^/]+/file(/.*)?")) {
            return -1;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static void putIfAbsent(ContentValues row, String key, Object value) {
        if (!row.containsKey(key) && value != null) {
            row.put(key, String.valueOf(value));
        }
    }
}
