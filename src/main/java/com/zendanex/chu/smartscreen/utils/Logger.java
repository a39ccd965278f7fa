/*
 * A single static FileWriter, opened in append mode by init and closed by stop, is shared by every
 * caller. init, write and stop are synchronized on the class, so no line is written to a writer
 * while another thread swaps it. i and d always log to logcat, and they add a file line only while
 * the writer is open. showLog reads the file back through its own reader, separately from the
 * writer.
 */
package com.zendanex.chu.smartscreen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.zendanex.chu.smartscreen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes to logcat and, between init and stop, appends a time-stamped line to the log file in the
 * app's files folder. showLog shows the file.
 */
public class Logger {
    private static final String TAG = "Logger";
    private static final String FILE_NAME = "smartscreen.log";
    private static FileWriter writer;

    public static synchronized void init(Context context) {
        // Closing any earlier writer first keeps a second init from leaving an open file handle
        // behind.
        stop();
        try {
            // If opening fails, writer stays null and later file lines are skipped without error.
            writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true);
        } catch (IOException e) {
            Log.w(TAG, "init: " + e.getMessage());
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write(tag, msg);
    }

    private static synchronized void write(String tag, String msg) {
        if (writer == null) return;
        try {
            writer.write(DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())
                    + " " + tag + ": " + msg + "\n");
            // Flushing after each line keeps the file complete even if the process ends without
            // calling stop.
            writer.flush();
        } catch (IOException e) {
            Log.w(TAG, "write: " + e.getMessage());
        }
    }

    public static synchronized void stop() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            Log.w(TAG, "stop: " + e.getMessage());
        }
        writer = null;
    }

    public static void showLog(Activity activity) {
        StringBuilder text = new StringBuilder();
        File log = new File(activity.getFilesDir(), FILE_NAME);
        try (BufferedReader reader = new BufferedReader(new FileReader(log))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.w(TAG, "showLog: " + e.getMessage());
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
