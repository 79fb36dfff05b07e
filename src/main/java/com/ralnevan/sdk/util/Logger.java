package com.ralnevan.sdk.util;

import android.os.Environment;
import android.util.Log;

import com.ralnevan.sdk.SdkData;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The SDK's log. Lines go to android.util.Log when SdkData.LOGGING is set, and are appended to
 * ralnevan_sdk.log on external storage when SdkData.LOGGING_TO_FILE is set.
 */
public final class Logger {

    private static final String EVENT_TAG = "RalnevanEvent";
    private static final String LOG_FILE = "ralnevan_sdk.log";

    /**
     * Milestones of the registration and message flow.
     */
    public enum LogEvent {
        C2DM_REG, C2DM_MSG, RALNEVAN_REG, RALNEVAN_REG_UPDATE
    }

    private Logger() {
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    /**
     * Logs an event with its details separated by spaces, e.g. "RALNEVAN_REG success {...}".
     */
    public static void event(LogEvent event, String... details) {
        StringBuilder line = new StringBuilder(event.name());
        // With no details the line is the bare event name.
        for (String detail : details) {
            line.append(' ').append(detail);
        }
        write(Log.INFO, EVENT_TAG, line.toString(), null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    private static void write(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            // The stack trace joins the message, so both the log and the file get it.
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        if (SdkData.LOGGING) {
            Log.println(priority, tag, msg);
        }
        if (SdkData.LOGGING_TO_FILE) {
            try {
                // Opened in append mode for each line and closed right after, so lines from
                // earlier runs stay.
                FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory() + "/" + LOG_FILE, true);
                writer.write(tag + ": " + msg + '\n');
                writer.close();
            } catch (IOException e) {
                // Goes straight to Log rather than through write, so a failing file cannot
                // recurse. It is printed even when LOGGING is off.
                Log.e(tag, "Could not write the log file", e);
            }
        }
    }
}
