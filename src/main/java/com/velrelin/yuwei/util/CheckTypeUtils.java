/*
 * Classifies a file path or name by its extension, with one boolean check per file category, each
 * running a precompiled case-insensitive regular expression against the lowercased input.
 */
package com.velrelin.yuwei.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckTypeUtils {
    static final String TAG = "CheckTypeUtils";

    /**
     * Each pattern needs at least one character before the final dot and anchors the extension at
     * the end, so find() acts as a whole-name suffix test: "photo.PNG" matches, while ".png" alone
     * and "photo.png.bak" do not.
     */
    private static Pattern IMAGE_PATTERN = Pattern
            .compile("(?i).+?\\.(JPEG|jpeg|JPG|jpg|GIF|gif|BMP|bmp|PNG|png)$");

    /**
     * Only FLAC and APE count as audio, so a name such as "song.mp3" makes isAudio return false.
     */
    private static Pattern AUDIO_PATTERN = Pattern
            .compile("(?i).+?\\.(FLAC|flac|APE|ape)$");

    private static Pattern TEXT_PATTERN = Pattern
            .compile("(?i).+?\\.(TXT|txt|RTF|rtf|EPUB|epub|MOBI|mobi)$");

    private static Pattern PDF_PATTERN = Pattern.compile("(?i).+?\\.(PDF|pdf)$");

    private static Pattern VCF_PATTERN = Pattern.compile("(?i).+?\\.(VCF|vcf)$");

    private static Pattern APK_PATTERN = Pattern.compile("(?i).+?\\.(APK|apk)$");

    private static Pattern OFFICE_PATTERN = Pattern
            .compile("(?i).+?\\.(DOC|doc|DOCX|docx|DOT|dot|XLS|xls|XLSX|xlsx|XLT|xlt|PPT|ppt|PPTX|pptx|POT|pot|PPS|pps)$");

    private static Pattern DB_PATTERN = Pattern.compile("(?i).+?\\.(DB|db)$");

    private static Pattern SUBTITLES_PATTERN = Pattern.compile("(?i).+?\\.(SUB|sub|TTXT|ttxt|SSA|ssa|ASS|ass|SRT|srt)$");

    /**
     * Both the (?i) flag and the lowercasing make matching case-insensitive; for example
     * "Movie.SRT" becomes "movie.srt" and returns true. A null path throws NullPointerException
     * from toLowerCase.
     */
    public static boolean isSubtitles(String path) {
        Matcher matcher = SUBTITLES_PATTERN.matcher(path.toLowerCase());
        return matcher.find();
    }

    public static boolean isAPK(String path) {
        Matcher matcher = APK_PATTERN.matcher(path.toLowerCase());
        return matcher.find();
    }

    public static boolean isDB(String path) {
        Matcher matcher = DB_PATTERN.matcher(path.toLowerCase());
        return matcher.find();
    }

    public static boolean isVCF(String vcf) {
        Matcher matcher = VCF_PATTERN.matcher(vcf.toLowerCase());
        return matcher.find();
    }

    /**
     * The image and text checks lowercase with Locale.ROOT, while the other checks use the default
     * locale.
     */
    public static boolean isImage(String image) {
        Matcher mPictureMatcher = IMAGE_PATTERN.matcher(image.toLowerCase(Locale.ROOT));
        return mPictureMatcher.find();
    }

    public static boolean isAudio(String audio) {
        Matcher mPictureMatcher = AUDIO_PATTERN.matcher(audio.toLowerCase());
        return mPictureMatcher.find();
    }

    public static boolean isText(String text) {
        Matcher mTextMatcher = TEXT_PATTERN.matcher(text.toLowerCase(Locale.ROOT));
        return mTextMatcher.find();
    }

    public static boolean isPDF(String pdf) {
        Matcher mPDFMatcher = PDF_PATTERN.matcher(pdf.toLowerCase());
        return mPDFMatcher.find();
    }

    public static boolean isOffice(String url) {
        Matcher matcher = OFFICE_PATTERN.matcher(url.toLowerCase());
        return matcher.find();
    }
}
