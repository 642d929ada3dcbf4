/*
 * Writes crash reports to a log file. The constructor opens one writer that appends to the file
 * for the day it runs, println adds a timestamp line and then the text, and close releases the
 * writer. If the file cannot be opened, writer stays null and both methods do nothing.
 */
package com.velrelin.yuwei.log;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends crash reports to a dated file, yuwei/log/error_yyyyMMdd.log on the external storage.
 */
public class ErrorLog {

    private static final String TAG = "ErrorLog";
    /**
     * Computed once, when the class loads.
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/yuwei/log";

    private PrintWriter writer;

    public ErrorLog() {
        File dir = new File(LOG_DIR);
        if (!dir.exists()) {
            // The result of mkdirs is ignored; a failure shows up as the IOException below.
            dir.mkdirs();
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            // The second argument true makes the writer append to an existing file for the day.
            writer = new PrintWriter(new FileWriter(new File(dir, "error_" + day + ".log"), true));
        } catch (IOException e) {
            MyLog.e(TAG, "cannot open the error log", e);
        }
    }

    public void println(String text) {
        if (writer != null) {
            // This PrintWriter has no auto-flush, so close() is what makes sure every line reaches
            // the file.
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            writer.println(text);
        }
    }

    public void close() {
        if (writer != null) {
            writer.close();
            // Cleared so that a second close() and any later println do nothing.
            writer = null;
        }
    }
}
