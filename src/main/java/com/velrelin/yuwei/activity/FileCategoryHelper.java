/*
 * Sorts file paths into categories and builds MediaStore queries for a category.
 * `getCategoryFromPath` checks the media type first and falls back to the file extension. `query`
 * picks a content URI, adds a category filter and restricts results to the external storage root.
 * The projection order matches the `COLUMN_` index constants.
 */
package com.velrelin.yuwei.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.FileUtils;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.value.MediaFile;

import java.util.Iterator;

public class FileCategoryHelper {
    private static final String TAG = "FileCategoryHelper";

    /**
     * Indices into cursors returned by `query`, in the order of its projection.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_PATH = 1;
    public static final int COLUMN_SIZE = 2;
    public static final int COLUMN_DATE = 3;
    public static final int COLUMN_NAME = 4;

    private static String APK_EXT = "apk";

    public enum FileCategory {
        All,
        Music,
        Video,
        Picture,
        Doc,
        Apk,
        Custom,
        Other,
        Backup,
        Search
    }

    /**
     * Audio, video and image types win over the extension. For example, "song.mp3" gives Music if
     * `MediaFile` knows the type. "Setup.APK" gives Apk, since the comparison ignores case.
     * "readme", with no dot, gives Other.
     */
    public static FileCategory getCategoryFromPath(String pathString) {
        MediaFile.MediaFileType fileType = MediaFile.getFileType(pathString);
        if (null != fileType) {
            if (MediaFile.isAudioFileType(fileType.fileType)) {
                return FileCategory.Music;
            } else if (MediaFile.isVideoFileType(fileType.fileType)) {
                return FileCategory.Video;
            } else if (MediaFile.isImageFileType(fileType.fileType)) {
                return FileCategory.Picture;
            } else if (FileUtils.sDocMimeTypesSet.contains(fileType.mimeType)) {
                return FileCategory.Doc;
            }
        }

        int dotPosition = pathString.lastIndexOf('.');
        if (dotPosition < 0) {
            return FileCategory.Other;
        }
        String ext = pathString.substring(dotPosition + 1);
        if (ext.equalsIgnoreCase(APK_EXT)) {
            return FileCategory.Apk;
        }

        return FileCategory.Other;
    }

    /**
     * The context is ignored and the instance holds no state; every other member is static.
     */
    public FileCategoryHelper(Context context) {
    }

    /**
     * Returns null for categories without a content URI: All, Custom, Other and Backup. For Apk,
     * the selection becomes "_data LIKE '<root>%' AND (_data LIKE '%.apk')", where `<root>` is the
     * external storage path.
     */
    public static Cursor query(Context context, FileCategory category, String fileName) {
        Uri contentUri = getContentUriByCategory(category);
        String selection = buildSelectionByCategory(category, fileName);

        if (null == contentUri) {
            MyLog.e(TAG, "invalid uri, category:" + category.toString());
            return null;
        }

        if(TextUtils.isEmpty(selection)) {
        	selection = "_data LIKE '"+ Environment.getExternalStorageDirectory().getPath() +"%'";
        } else {
        	selection = "_data LIKE '"+ Environment.getExternalStorageDirectory().getPath() +"%' AND (" + selection + ")";
        }
        
        MyLog.d(TAG, "uri = " + contentUri + "\tselection = " + selection);
        
        // the search pattern is bound as an argument rather than placed in the SQL text
        String[] selectionArgs = category == FileCategory.Search ? new String[]{"%" + fileName + "%"} : null;
        // Only the Search selection has a '?', so other categories pass null arguments. A null
        // sort order leaves row order to the provider.
        final Cursor cursor = context.getContentResolver().query(
        		contentUri, 
        		new String[]{MediaStore.Files.FileColumns._ID, 
	    	    		   	  MediaStore.Files.FileColumns.DATA,
	    	    		   	  MediaStore.Files.FileColumns.SIZE,
	    	    		   	  MediaStore.Files.FileColumns.DATE_MODIFIED, 
	    	    		   	  MediaStore.Files.FileColumns.TITLE}, 
					   	  selection, 
					   	  selectionArgs, 
					   	  null);
        return cursor;
    }

    /**
     * Builds an OR of MIME-type equalities. For types a and b, "(mime_type=='a') OR
     * (mime_type=='b') OR " is cut after the last ')'. An empty set gives "", which leaves only
     * the storage-root filter.
     */
    private static String buildDocSelection() {
        StringBuilder selection = new StringBuilder();
        Iterator<String> iter = MimeUtils.docMimeTypesSet.iterator();
        while (iter.hasNext()) {
            selection.append("(mime_type=='" + iter.next() + "') OR ");
        }
        return selection.substring(0, selection.lastIndexOf(")") + 1);
    }

    private static String buildSelectionByCategory(FileCategory category, String fileName) {
        String selection = null;
        switch (category) {
            case Doc:
                selection = buildDocSelection();
                break;
            case Apk:
                selection = "_data LIKE '%.apk'";
                break;
            case Search:
            	selection = MediaStore.Files.FileColumns.TITLE + " LIKE ?";
            	break;
            default:
                break;
        }

        return selection;
    }

    /**
     * Picture uses the images table's external URI constant. Search, Apk and Doc query the generic
     * files table.
     */
    private static Uri getContentUriByCategory(FileCategory cat) {
        String volumeName = "external";
        Uri uri;

        switch (cat) {
            case Music:
                uri = MediaStore.Audio.Media.getContentUri(volumeName);
                break;

            case Video:
                uri = MediaStore.Video.Media.getContentUri(volumeName);
                break;

            case Picture:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case Search:
            case Apk:
            case Doc:
                uri = MediaStore.Files.getContentUri(volumeName);
                break;

            default:
                uri = null;
                break;
        }

        return uri;
    }
}
