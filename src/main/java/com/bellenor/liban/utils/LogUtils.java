/*
 * Mirrors each written log line into a small in-memory history. Task error debug info copies that
 * history as a snapshot when errors are built.
 */
package com.bellenor.liban.utils;

import android.util.Log;

import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Logs through android.util.Log while logging is enabled (errors always) and keeps the last
 * entries for task error debug info.
 */
public class LogUtils {
    public static final String DATE_TIME_FORMATTER = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Once 20 entries are kept, each new one drops the oldest.
     */
    private static final int PREV_LOG_ENTRIES_MAX = 20;
    private static final ArrayDeque<String> prevLogEntries = new ArrayDeque<>();
    private static boolean loggingEnabled = false;

    public static void setLoggingEnabled(boolean loggingEnabled) {
        LogUtils.loggingEnabled = loggingEnabled;
    }

    public static void d(String tag, String msg) {
        if (loggingEnabled) {
            Log.d(tag, msg);
            keep("D", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (loggingEnabled) {
            Log.i(tag, msg);
            keep("I", tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        keep("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        // Only the throwable's toString is kept in the history, not its stack trace.
        keep("E", tag, msg + ": " + tr);
    }

    public static List<String> getPrevLogEntries() {
        synchronized (prevLogEntries) {
            // The copy is taken under the lock, so later logging does not change the returned
            // list.
            return ImmutableList.copyOf(prevLogEntries);
        }
    }

    private static void keep(String level, String tag, String msg) {
        synchronized (prevLogEntries) {
            if (prevLogEntries.size() >= PREV_LOG_ENTRIES_MAX) {
                prevLogEntries.removeFirst();
            }
            // Stored as level/tag: message, e.g. "E/Net: timeout".
            prevLogEntries.addLast(level + "/" + tag + ": " + msg);
        }
    }
}
