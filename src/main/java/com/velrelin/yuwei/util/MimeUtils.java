/*
 * Turns a file name or path into a MIME type through one static extension table, filled once by
 * the static block through add. getMimeType cuts the path to its last segment, takes the text
 * after that segment's last dot, lower-cases it and looks it up, falling back to UNKNOWN at each
 * step that finds nothing. docMimeTypesSet is a separate read-only list and is not derived from
 * the table.
 */
package com.velrelin.yuwei.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps a file name or path to its MIME type by extension. getMimeType never returns null: an
 * unknown or missing extension gives the wildcard UNKNOWN, so every result contains '/'.
 */
public class MimeUtils {
    public static final String UNKNOWN = "*/*";

    /**
     * Keys are lower-case extensions without the dot; getMimeType lower-cases before the lookup,
     * so an upper-case key added here could never be found. The map is written only while the
     * class initializes.
     */
    private static final Map<String, String> EXT_TO_MIME = new HashMap<String, String>();

    /**
     * Document types, used for the MediaStore Doc query and for getCategoryFromPath.
     * FileUtils.sDocMimeTypesSet is the same set.
     */
    public static final Set<String> docMimeTypesSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "text/plain", "text/html", "application/pdf", "application/rtf", "application/epub+zip",
            "application/msword", "application/vnd.ms-excel", "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation")));

    /**
     * Several extensions can share a type, e.g. "jpg" and "jpeg" both give image/jpeg; adding an
     * extension a second time replaces its earlier type, since put overwrites.
     */
    private static void add(String mime, String... exts) {
        for (String ext : exts) {
            EXT_TO_MIME.put(ext, mime);
        }
    }

    static {
        add("audio/mpeg", "mp3");
        add("audio/mp4", "m4a");
        add("audio/x-wav", "wav");
        add("audio/amr", "amr");
        add("audio/x-ms-wma", "wma");
        add("audio/ogg", "ogg", "oga");
        add("audio/aac", "aac");
        add("audio/flac", "flac");
        add("audio/ape", "ape");
        add("audio/midi", "mid", "midi");
        add("audio/x-matroska", "mka");
        add("video/mpeg", "mpeg", "mpg");
        add("video/mp4", "mp4", "m4v");
        add("video/3gpp", "3gp", "3gpp");
        add("video/3gpp2", "3g2", "3gpp2");
        add("video/x-matroska", "mkv");
        add("video/webm", "webm");
        add("video/mp2ts", "ts");
        add("video/avi", "avi");
        add("video/x-ms-wmv", "wmv");
        add("video/x-ms-asf", "asf");
        add("video/x-flv", "flv");
        add("video/quicktime", "mov");
        add("video/vnd.rn-realvideo", "rmvb", "rm");
        add("image/jpeg", "jpg", "jpeg");
        add("image/gif", "gif");
        add("image/png", "png");
        add("image/bmp", "bmp");
        add("image/vnd.wap.wbmp", "wbmp");
        add("image/webp", "webp");
        // Subtitle and lyric files such as "x.srt" or "x.lrc" get text/plain, which is in
        // docMimeTypesSet; text/xml and the mobipocket type below are not in that set.
        add("text/plain", "txt", "log", "ini", "lrc", "srt", "ssa", "ass", "sub");
        add("text/xml", "xml");
        add("text/html", "html", "htm", "xhtml");
        add("application/pdf", "pdf");
        add("application/rtf", "rtf");
        add("application/epub+zip", "epub");
        add("application/x-mobipocket-ebook", "mobi");
        add("application/msword", "doc", "dot");
        add("application/vnd.ms-excel", "xls", "xlt");
        add("application/vnd.ms-powerpoint", "ppt", "pot", "pps");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        add("application/vnd.android.package-archive", "apk");
        add("text/x-vcard", "vcf");
        add("application/zip", "zip");
        add("application/x-rar-compressed", "rar");
    }

    /**
     * "a/b/Song.MP3" gives "audio/mpeg"; "README" or "x.unknown" give UNKNOWN.
     */
    public static String getMimeType(String pathOrName) {
        if (pathOrName == null) {
            return UNKNOWN;
        }
        // lastIndexOf gives -1 without a '/', so the whole string is the name; looking for the dot
        // only in the name makes "a.b/README" give UNKNOWN instead of reading "b/README" as an
        // extension.
        String name = pathOrName.substring(pathOrName.lastIndexOf('/') + 1);
        // A name ending in a dot, as "song.", yields the empty extension, which no key matches, so
        // it too ends in UNKNOWN; ".mp3" alone still gives audio/mpeg.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return UNKNOWN;
        }
        // Locale.US keeps lower-casing independent of the device language, so "AVI" becomes "avi"
        // on every device.
        String mime = EXT_TO_MIME.get(name.substring(dot + 1).toLowerCase(Locale.US));
        return mime != null ? mime : UNKNOWN;
    }
}
