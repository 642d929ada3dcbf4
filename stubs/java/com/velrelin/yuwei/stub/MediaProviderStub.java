/*
 * Stand-in for Android's media provider (MediaStore), which Robolectric does not have. It keeps the
 * "files" table of the external volume in an in-memory SQLite database and serves that volume's
 * images, audio, video and files URIs: query, delete and update with the caller's projection,
 * selection and order, and insert a row the way the media scanner would: from the file at _data it
 * fills the name, title, size, date, MIME type and the folder (bucket), and the media type from the
 * URI; a URI ending in a row id stands for that row. Tests and the start command register it with
 * Robolectric.setupContentProvider(MediaProviderStub.class, "media") (AppHost.systemProviders()).
 */
package com.velrelin.yuwei.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProviderStub extends ContentProvider {
    private static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, _size INTEGER, date_modified INTEGER, date_added INTEGER, mime_type TEXT,"
                + " media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
        return true;
    }

    /** content://media/external/{images,audio,video}/media give their media type, .../file none (0). */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "";
        switch (kind) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return 0;
        }
    }

    /** The row id that content://media/external/images/media/N names, or null for a whole table. */
    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    private String where(Uri uri, String selection) {
        String byType = mediaType(uri) == 0 ? null : "media_type = ?";
        if (id(uri) != null) {
            byType = byType == null ? "_id = ?" : byType + " AND _id = ?";
        }
        if (selection == null || selection.isEmpty()) {
            return byType;
        }
        return byType == null ? selection : byType + " AND (" + selection + ")";
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        if (mediaType(uri) != 0) {
            args.add(String.valueOf(mediaType(uri)));
        }
        if (id(uri) != null) {
            args.add(id(uri));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.isEmpty() ? null : args.toArray(new String[args.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (mediaType(uri) != 0) {
            row.put("media_type", mediaType(uri));
        }
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String folder = file.getParent() == null ? "" : file.getParent();
            putIfAbsent(row, "_display_name", name);
            putIfAbsent(row, "title", dot > 0 ? name.substring(0, dot) : name);
            putIfAbsent(row, "_size", file.isFile() ? file.length() : null);
            putIfAbsent(row, "date_modified", file.isFile() ? file.lastModified() / 1000 : null);
            putIfAbsent(row, "date_added", System.currentTimeMillis() / 1000);
            putIfAbsent(row, "mime_type", dot > 0
                    ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null);
            putIfAbsent(row, "bucket_id", String.valueOf(folder.toLowerCase().hashCode()));
            putIfAbsent(row, "bucket_display_name", new File(folder).getName());
        }
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static void putIfAbsent(ContentValues row, String key, Object value) {
        if (!row.containsKey(key) && value != null) {
            row.put(key, String.valueOf(value));
        }
    }
}
