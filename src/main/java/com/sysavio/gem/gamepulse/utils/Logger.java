/*
 * Wraps android.util.Log, writing every message under one fixed tag and dropping every message
 * while the static debug flag is off.
 */
package com.sysavio.gem.gamepulse.utils;

import android.util.Log;

public class Logger {
    /**
     * Defaults to true, so logging is on until setDebug(false) is called. The flag is process-wide
     * and checked on each call.
     */
    private static boolean sDebug = true;
    private static final String DEFAULT_TAG = "GamePulse";
    
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void v(String msg) {
        if (sDebug) {
            Log.v(DEFAULT_TAG, msg);
        }
    }

    public static void d(String msg) {
        if (sDebug) {
            Log.d(DEFAULT_TAG, msg);
        }
    }

    public static void i(String msg) {
        if (sDebug) {
            Log.i(DEFAULT_TAG, msg);
        }
    }

    public static void w(String msg) {
        if (sDebug) {
            Log.w(DEFAULT_TAG, msg);
        }
    }

    /**
     * The Throwable overloads pass it on to Log, which adds its stack trace to the entry.
     */
    public static void w(String msg, Throwable tr) {
        if (sDebug) {
            Log.w(DEFAULT_TAG, msg, tr);
        }
    }

    public static void e(String msg) {
        if (sDebug) {
            Log.e(DEFAULT_TAG, msg);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (sDebug) {
            Log.e(DEFAULT_TAG, msg, tr);
        }
    }
}
