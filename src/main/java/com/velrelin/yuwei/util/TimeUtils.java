/*
 * Converts between Date objects, epoch milliseconds and strings, and does calendar-day arithmetic.
 * Fixed-pattern formatting and parsing build a new SimpleDateFormat per call and turn failures or
 * empty input into an empty string or null instead of throwing. Day comparisons go through toDay,
 * which shifts milliseconds by the default zone's offset before dividing by one day, so
 * isSameDayOfMillis, daysOfTwo and daysOfToday all count local calendar days. The range helpers
 * step a Calendar one day at a time and keep the start's time of day.
 */
package com.velrelin.yuwei.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeUtils {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * 86,400,000 stays below the int limit, so the int product is exact before it widens to long.
     */
    private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
    private static final int SECONDS_IN_DAY = 60 * 60 * 24;

    public static String formatSecond(long millisUntilFinished) {
        StringBuffer buffer = new StringBuffer();
        // Integer division truncates, so 1999 ms prints 1s.
        long second = millisUntilFinished / 1000;
        buffer.append(second);
        buffer.append("s");
        return buffer.toString();
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Context context, java.util.Date date) {
        if (date == null)
            return "";
        // Uses the device's short date format from system settings; the time of day is not shown.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat.format(date);
    }

    public static String formatTime(java.util.Date date) {
        return formatDate(date, TIME_FORMAT);
    }

    public static String formatDate(java.util.Date date) {
        return formatDate(date, DATE_FORMAT);
    }

    public static String formatDate(java.util.Date date, String format) {
        if (date == null) {
            return "";
        }
        try {
            // An invalid pattern throws IllegalArgumentException, which is caught and returned as
            // an empty string.
            DateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatDate(String value, String format) {
        try {
            // The string must be decimal epoch milliseconds; anything else throws
            // NumberFormatException and yields an empty string.
            Date date = new Date(Long.valueOf(value));
            if (date == null) {
                return "";
            }
            DateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    public static Date parseTime(String str) {
        return parseDate(str, TIME_FORMAT);
    }

    public static Date parseTime(long milliseconds) {
        try {
            // Zero is treated as no time and gives null instead of the epoch.
            if (milliseconds != 0) {
                return new Date(milliseconds);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static Date parseDate(String str) {
        return parseDate(str, DATE_FORMAT);
    }

    public static Date parseDate(String str, String format) {
        // Null or empty input returns null without parsing, and unparseable text also ends in
        // null.
        if (!TextUtils.isEmpty(str)) {
            try {
                DateFormat dateFormat = new SimpleDateFormat(format);
                return dateFormat.parse(str);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static boolean isSameDay(Date startTime, Date endTime) {
        return startTime != null
                && endTime != null
                && isSameDayOfMillis(startTime.getTime(), endTime.getTime());
    }

    public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
        // Pairs 24 hours or more apart fail outright; closer pairs must also map to the same local
        // day number, so 23:00 and 01:00 the next morning fail.
        final long interval = ms1 - ms2;
        // 毫秒ms1和ms2在同一天
        return interval < MILLIS_IN_DAY && interval > -1L * MILLIS_IN_DAY
                && toDay(ms1) == toDay(ms2);
    }

    // 按本地时区换算成天数
    private static long toDay(long millis) {
        // The offset is looked up for the given instant, so daylight saving is respected; in a
        // UTC+8 zone, 20:00 UTC maps to the next day's number.
        return (TimeZone.getDefault().getOffset(millis) + millis) / MILLIS_IN_DAY;
    }

    /**
     * 傳入傳入指定的時間相差今天多少天
     *
     * @param start
     * @return
     */
    public static int daysOfToday(long start) {
        // Counts from the start's local day to today's, so yesterday gives 1 and tomorrow gives
        // -1.
        int day = -1;
        try {
            Date startDate = new Date(start);
            day = daysOfTwo(startDate, new Date());
        } catch (Exception e) {
        }
        return day;
    }

    /**
     * 計算兩個時間差，返回的是的時間差天數。
     */
    public static int daysOfTwo(Date fDate, Date oDate) {

        // Local calendar days are compared, so Jan 1 23:00 to Jan 2 01:00 counts as 1.
        return (int) (toDay(oDate.getTime()) - toDay(fDate.getTime()));
    }

    /**
     * 獲取當天零點時間
     */
    public static Date getBeginTime(Date day) {
        Calendar wCal = Calendar.getInstance();
        wCal.setTime(day);

        // Rebuilds the date at 00:00:00 in the default zone; this set call leaves milliseconds
        // untouched, which is why the next line clears them.
        wCal.set(wCal.get(Calendar.YEAR), wCal.get(Calendar.MONTH), wCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        wCal.set(Calendar.MILLISECOND, 0);
        return wCal.getTime();
    }

    /**
     * 獲取當天結束時間
     */
    public static Date getEndTime(Date day) {
        Calendar wCal = Calendar.getInstance();
        wCal.setTime(day);

        // Milliseconds are not cleared here, so the result keeps the input's, e.g. 23:59:59.250.
        wCal.set(wCal.get(Calendar.YEAR), wCal.get(Calendar.MONTH), wCal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        return wCal.getTime();
    }

    /**
     * 算兩個日期中間的所有日期
     */
    public static List<Date> getDays(Date start, Date end) {
        List<Date> days = new ArrayList<>();

        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(start);
        Date date = aCalendar.getTime();
        long endMillis = end.getTime();
        // End is inclusive, and each entry keeps the start's time of day: start Jan 1 10:00 with
        // end Jan 3 09:00 gives Jan 1 and Jan 2 only, and a start after end gives an empty list.
        while (date.before(end) || date.getTime() == endMillis) {
            days.add(aCalendar.getTime());
            // Calendar.add rolls over month and year boundaries.
            aCalendar.add(Calendar.DAY_OF_YEAR, 1);
            date = aCalendar.getTime();
        }
        return days;
    }

    /**
     * 獲取開始時間以後的n天
     */
    public static List<Date> getDays(Date start, int offset) {
        List<Date> days = new ArrayList<>();
        // The caller's Date object itself is the first element; every later entry is a new
        // instance.
        days.add(start);

        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(start);
        // The loop runs offset - 1 times, so the list holds offset dates; zero or a negative
        // offset still returns just the start.
        for (int i = 0; i < offset - 1; i++) {
            aCalendar.add(Calendar.DAY_OF_YEAR, 1);
            days.add(aCalendar.getTime());
        }
        return days;
    }
}
