/*
 * Filters SMB directory listings by file category. The constructor compiles one extension regex
 * chosen by the category, and accept keeps visible directories plus visible files whose name ends
 * in one of that category's extensions.
 */
package com.velrelin.yuwei.filter;

import android.annotation.SuppressLint;

import com.velrelin.yuwei.activity.FileCategoryHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class CategoryFileFilter implements SmbFileFilter {
    /**
     * Each regex needs at least one character before the last dot and a listed extension; (?i)
     * makes the match ignore case.
     */
    private String IMAGE_REGEX = "(?i).+?\\.(JPEG|jpeg|JPG|jpg|GIF|gif|BMP|bmp|PNG|png)$";
    private String DOC_REGEX = "(?i).+?\\.(TXT|txt|RTF|rtf|EPUB|epub|MOBI|mobi|PDF|pdf|DOC|doc|DOCX|docx|DOT|dot|XLS|xls|XLSX|xlsx|XLT|xlt|PPT|ppt|PPTX|pptx|POT|pot|PPS|pps)$";
    private String AUDIO_REGEX = "(?i).+?\\.(FLAC|flac|APE|ape|mp3|MP3)$";
    private String VIDEO_REGEX = "(?i).+?\\.(mp4|MP4|rmvb|RMVB|mkv|MKV|avi|AVI|mov|MOV|divx|DIVX|mpeg|MPEG|mov|MOV|flv|FLV|wmv|WMV)$";
    private String APK_REGEX = "(?i).+?\\.(apk|APK)$";
    private Pattern pattern;

    /**
     * Categories with no case here leave pattern null, so isCompile rejects every file and only
     * visible directories pass.
     */
    public CategoryFileFilter(FileCategoryHelper.FileCategory fileCategory) {
        switch (fileCategory) {
            case Picture:
                pattern = Pattern.compile(IMAGE_REGEX);
                break;
            case Doc:
                pattern = Pattern.compile(DOC_REGEX);
                break;
            case Music:
                pattern = Pattern.compile(AUDIO_REGEX);
                break;
            case Video:
                pattern = Pattern.compile(VIDEO_REGEX);
                break;
            case Apk:
                pattern = Pattern.compile(APK_REGEX);
                break;
        }

    }

    @Override
    public boolean accept(SmbFile file) throws SmbException {
        // Directories pass whatever their name; hidden entries fail before any name check.
        return !file.isHidden() && (file.isDirectory() || isCompile(file.getName()));
    }

    @SuppressLint("DefaultLocale")
    private boolean isCompile(String filename) {
        if (pattern != null) {
            // Example for Picture: "photo.JPG" becomes "photo.jpg" and matches, while ".jpg" fails
            // because .+? needs a character before the dot.
            Matcher matcher = pattern.matcher(filename.toLowerCase(Locale.ROOT));
            return matcher.find() ? true : false;
        }
        return false;
    }
}
