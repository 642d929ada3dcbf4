/*
 * Gives each known extension a type number, grouped in a separate range per kind: audio 1–11,
 * video 21–34, images 41–46 and documents 61–67. The static block fills EXT_TO_TYPE once;
 * getFileType reads the extension after the path's last dot, looks up its number and pairs it with
 * the MIME type MimeUtils finds for the same path. The is...FileType tests only compare a number
 * with a kind's first and last constant, so each kind's numbers must stay inside its bounds.
 */
package com.velrelin.yuwei.value;

import com.velrelin.yuwei.util.MimeUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Media type of a file by its extension. Each kind has its own range of type numbers, and the
 * MIME type comes from MimeUtils.
 */
public class MediaFile {

    public static final int FILE_TYPE_MP3 = 1;
    public static final int FILE_TYPE_M4A = 2;
    public static final int FILE_TYPE_WAV = 3;
    public static final int FILE_TYPE_AMR = 4;
    public static final int FILE_TYPE_WMA = 5;
    public static final int FILE_TYPE_OGG = 6;
    public static final int FILE_TYPE_AAC = 7;
    public static final int FILE_TYPE_FLAC = 8;
    public static final int FILE_TYPE_APE = 9;
    public static final int FILE_TYPE_MID = 10;
    public static final int FILE_TYPE_MKA = 11;
    /**
     * The bounds are inclusive; a new audio type numbered past 11 is missed by isAudioFileType
     * unless LAST_AUDIO_FILE_TYPE moves with it, and the unused numbers 12–20 leave room for that.
     */
    private static final int FIRST_AUDIO_FILE_TYPE = FILE_TYPE_MP3;
    private static final int LAST_AUDIO_FILE_TYPE = FILE_TYPE_MKA;

    public static final int FILE_TYPE_MP4 = 21;
    public static final int FILE_TYPE_M4V = 22;
    public static final int FILE_TYPE_3GPP = 23;
    public static final int FILE_TYPE_3GPP2 = 24;
    public static final int FILE_TYPE_MKV = 25;
    public static final int FILE_TYPE_WEBM = 26;
    public static final int FILE_TYPE_MP2TS = 27;
    public static final int FILE_TYPE_AVI = 28;
    public static final int FILE_TYPE_WMV = 29;
    public static final int FILE_TYPE_ASF = 30;
    public static final int FILE_TYPE_MPEG = 31;
    public static final int FILE_TYPE_FLV = 32;
    public static final int FILE_TYPE_MOV = 33;
    public static final int FILE_TYPE_RMVB = 34;
    private static final int FIRST_VIDEO_FILE_TYPE = FILE_TYPE_MP4;
    private static final int LAST_VIDEO_FILE_TYPE = FILE_TYPE_RMVB;

    public static final int FILE_TYPE_JPEG = 41;
    public static final int FILE_TYPE_GIF = 42;
    public static final int FILE_TYPE_PNG = 43;
    public static final int FILE_TYPE_BMP = 44;
    public static final int FILE_TYPE_WBMP = 45;
    public static final int FILE_TYPE_WEBP = 46;
    private static final int FIRST_IMAGE_FILE_TYPE = FILE_TYPE_JPEG;
    private static final int LAST_IMAGE_FILE_TYPE = FILE_TYPE_WEBP;

    /**
     * Document types have no bounds and no is...FileType test, so for 61–67 all three tests return
     * false.
     */
    public static final int FILE_TYPE_TEXT = 61;
    public static final int FILE_TYPE_HTML = 62;
    public static final int FILE_TYPE_PDF = 63;
    public static final int FILE_TYPE_MS_WORD = 64;
    public static final int FILE_TYPE_MS_EXCEL = 65;
    public static final int FILE_TYPE_MS_POWERPOINT = 66;
    public static final int FILE_TYPE_EPUB = 67;

    /**
     * Immutable result of getFileType; the constructor is package-private, so code outside this
     * package gets instances only from there.
     */
    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    /**
     * This table knows fewer extensions than MimeUtils: "log", "xml", "apk" or "zip" have a MIME
     * type there but give null from getFileType.
     */
    private static final HashMap<String, Integer> EXT_TO_TYPE = new HashMap<String, Integer>();

    private static void add(int fileType, String... exts) {
        for (String ext : exts) {
            EXT_TO_TYPE.put(ext, fileType);
        }
    }

    static {
        add(FILE_TYPE_MP3, "mp3");
        add(FILE_TYPE_M4A, "m4a");
        add(FILE_TYPE_WAV, "wav");
        add(FILE_TYPE_AMR, "amr");
        add(FILE_TYPE_WMA, "wma");
        add(FILE_TYPE_OGG, "ogg", "oga");
        add(FILE_TYPE_AAC, "aac");
        add(FILE_TYPE_FLAC, "flac");
        add(FILE_TYPE_APE, "ape");
        add(FILE_TYPE_MID, "mid", "midi");
        add(FILE_TYPE_MKA, "mka");
        add(FILE_TYPE_MP4, "mp4");
        add(FILE_TYPE_M4V, "m4v");
        add(FILE_TYPE_3GPP, "3gp", "3gpp");
        add(FILE_TYPE_3GPP2, "3g2", "3gpp2");
        add(FILE_TYPE_MKV, "mkv");
        add(FILE_TYPE_WEBM, "webm");
        add(FILE_TYPE_MP2TS, "ts");
        add(FILE_TYPE_AVI, "avi");
        add(FILE_TYPE_WMV, "wmv");
        add(FILE_TYPE_ASF, "asf");
        add(FILE_TYPE_MPEG, "mpeg", "mpg");
        add(FILE_TYPE_FLV, "flv");
        add(FILE_TYPE_MOV, "mov");
        add(FILE_TYPE_RMVB, "rmvb", "rm");
        add(FILE_TYPE_JPEG, "jpg", "jpeg");
        add(FILE_TYPE_GIF, "gif");
        add(FILE_TYPE_PNG, "png");
        add(FILE_TYPE_BMP, "bmp");
        add(FILE_TYPE_WBMP, "wbmp");
        add(FILE_TYPE_WEBP, "webp");
        add(FILE_TYPE_TEXT, "txt");
        add(FILE_TYPE_HTML, "html", "htm");
        add(FILE_TYPE_PDF, "pdf");
        // Old and new Office formats share one number: "a.doc" and "a.docx" both give 64, and only
        // mimeType tells them apart (application/msword vs the openxml wordprocessing type).
        add(FILE_TYPE_MS_WORD, "doc", "docx");
        add(FILE_TYPE_MS_EXCEL, "xls", "xlsx");
        add(FILE_TYPE_MS_POWERPOINT, "ppt", "pptx");
        add(FILE_TYPE_EPUB, "epub");
    }

    /** Null when the extension is not a known media or document type. */
    public static MediaFileType getFileType(String path) {
        // path must not be null; unlike MimeUtils.getMimeType this dereferences it at once.
        int dot = path.lastIndexOf('.');
        // A dot left of the last '/' lies in a folder name: for "a.b/README" dot is 1 and the
        // slash 3, so the result is null; "song." yields the empty extension and also null.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        Integer type = EXT_TO_TYPE.get(path.substring(dot + 1).toLowerCase(Locale.US));
        // Every extension in EXT_TO_TYPE is also in MimeUtils's table, and both read the extension
        // the same way, so a non-null result never carries UNKNOWN as its mimeType.
        return type == null ? null : new MediaFileType(type, MimeUtils.getMimeType(path));
    }

    public static boolean isAudioFileType(int fileType) {
        return fileType >= FIRST_AUDIO_FILE_TYPE && fileType <= LAST_AUDIO_FILE_TYPE;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= FIRST_VIDEO_FILE_TYPE && fileType <= LAST_VIDEO_FILE_TYPE;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType >= FIRST_IMAGE_FILE_TYPE && fileType <= LAST_IMAGE_FILE_TYPE;
    }
}
