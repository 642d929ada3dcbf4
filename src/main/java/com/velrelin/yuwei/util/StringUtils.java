/*
 * Static helpers that turn raw values into display text and split path strings. Sizes are scaled
 * by powers of 1024 and given a unit suffix, ratios become whole percentages, and timestamps are
 * formatted either with the device's own date and time formats or with fixed patterns. The path
 * helpers work only on string positions of '/' and the last '.', with no file system calls, while
 * makePath joins with the platform separator. No method keeps state apart from the shared static
 * formatters.
 */
package com.velrelin.yuwei.util;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {
    /**
     * Always prints two decimals, so 1536 bytes becomes 1.50 before the unit letter is appended.
     */
    static final DecimalFormat FILE_FORMAT = new DecimalFormat("#0.00");
    /**
     * The % suffix multiplies by 100 and keeps no decimals, so 1 of 3 gives 0.333 and prints 33%.
     */
    static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("##%");
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    public static String encodeUTF8(String val) {
        return encode(val, "UTF-8");
    }

    public static String encode(String val, String encoding) {
        try {
            val = URLEncoder.encode(val, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If the encoding name is not supported, the input comes back unchanged rather than
        // escaped.
        return val;
    }

    public static String formetPercent(long count, long total) {
        // Multiplying by 1d forces double division so the fraction survives; a zero total gives
        // Infinity or NaN, which DecimalFormat prints with its own symbols.
        return PERCENT_FORMAT.format(count * 1d / total);
    }

    public static String formetPercent(double result) {
        return PERCENT_FORMAT.format(result);
    }

    public static String formetFileSize(long fileSize) {
        String formated = "";
        // Each branch divides by 1024 once more per unit step: 5,242,880 bytes lands in the M
        // branch and prints 5.00M, and anything from 1024 cubed upward uses G.
        if (fileSize < 1024) {
            formated = FILE_FORMAT.format((double) fileSize) + "B";
        } else if (fileSize < 1024 * 1024) {
            formated = FILE_FORMAT.format(fileSize / 1024.0) + "K";
        } else if (fileSize < 1024 * 1024 * 1024) {
            formated = FILE_FORMAT.format(fileSize / 1024.0 / 1024.0) + "M";
        } else {
            formated = FILE_FORMAT.format(fileSize / 1024.0 / 1024.0 / 1024.0) + "G";
        }
        return formated;
    }

    public static String formetFileSizeForK(long fileSize){
        // The input is in kilobytes; scaling it to bytes lets formetFileSize pick the unit, so
        // 2048 prints 2.00M.
        return formetFileSize(fileSize * 1024);
    }

    public static String convertStorage(long sizeBytes) {

        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;

        if (sizeBytes >= gb) {
            float f = (float) sizeBytes / gb;
            return String.format("%.1f GB", f);
        } else if (sizeBytes >= mb) {
            float f = (float) sizeBytes / mb;
            // Above 100 the decimal is dropped, so 150.4 MB prints 150 MB while 1.5 MB prints 1.5
            // MB; String.format uses the default locale's decimal mark.
            return String.format((f > 100) ? "%.0f MB" : "%.1f MB", f);
        } else if (sizeBytes >= kb) {
            float f = (float) sizeBytes / kb;
            return String.format((f > 100) ? "%.0f KB" : "%.1f KB", f);
        } else
            return String.format("%d B", sizeBytes);
    }

    public static String getExtFromFilename(String filename) {
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            // Only the last dot counts, so archive.tar.gz yields gz; a name without any dot yields
            // an empty string.
            return filename.substring(dotPosition + 1, filename.length());
        }
        return "";
    }

    public static String getNameFromFilename(String filename) {
        int dotPosition = filename.lastIndexOf('.');
        if (dotPosition != -1) {
            // A name with no dot returns an empty string, not the whole name.
            return filename.substring(0, dotPosition);
        }
        return "";
    }

    public static String getPathFromFilepath(String filepath) {
        // Dropping one trailing slash first makes /sdcard/dir/ return /sdcard instead of
        // /sdcard/dir.
        if (filepath.endsWith("/")) {
            filepath = filepath.substring(0, filepath.length() - 1);
        }

        int pos = filepath.lastIndexOf('/');
        if (pos != -1) {
            return filepath.substring(0, pos);
        }
        return "";
    }

    public static String getFilepath(String filepath) {
        if (filepath.endsWith("/")) {
            filepath = filepath.substring(0, filepath.length() - 1);
        }

        return filepath;
    }

    public static String getNameFromFilepath(String filepath) {
        int pos = filepath.lastIndexOf('/');
        if (pos != -1) {
            // No trailing slash is stripped here, so /a/b/ yields an empty name.
            return filepath.substring(pos + 1);
        }
        return "";
    }

    public static String makePath(String path1, String path2) {
        // A separator is inserted only when path1 does not already end with one.
        return path1.endsWith(File.separator) ? (path1 + path2) : (path1 + File.separator + path2);
    }

    public static String formatDateString(Context context, long time) {
        // -1 marks an absent time and maps to an empty string.
        if (time == -1) {
            return "";
        }
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Date date = new Date(time);
        // Both formats come from the user's system settings, so field order and 12- or 24-hour
        // style vary by device.
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    public  static String formatDateString(long time){
        if(time == -1){
            return "";
        }
        Date date = new Date(time);
        // Uses the shared fixed pattern in the default time zone.
        return sdf.format(date);
    }

    public static String formatTime(long time) {
        // The pattern has no year, so times from different years can print identically.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm"); //24小时格式
        Date d1 = new Date(time);
        return format.format(d1);
    }
}
