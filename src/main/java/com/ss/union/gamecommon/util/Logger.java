/*
 * Routes the SDK's log calls to android.util.Log, with one static level as a filter. Each method
 * logs only when sLevel is at or below that method's priority. setLogLevel changes the filter for
 * every caller in the process.
 */
package com.ss.union.gamecommon.util;

import android.util.Log;

/**
 * Wraps android.util.Log behind one process-wide level. Messages below the level are dropped.
 */
public class Logger {

    /**
     * WARN by default, so v, d and i output appears only after setLogLevel lowers the level.
     */
    private static int sLevel = Log.WARN;

    private Logger() {
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    /**
     * Lets callers skip building costly debug messages when they would be dropped anyway.
     */
    public static boolean debug() {
        return sLevel <= Log.DEBUG;
    }

    public static void v(String tag, String msg) {
        if (sLevel <= Log.VERBOSE) {
            // String.valueOf turns a null message into the text "null" instead of passing null to
            // Log.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (sLevel <= Log.DEBUG) {
            Log.d(tag, String.valueOf(msg), t);
        }
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sLevel <= Log.WARN) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLevel <= Log.ERROR) {
            Log.e(tag, String.valueOf(msg), t);
        }
    }
}
