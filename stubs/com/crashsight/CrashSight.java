/*
 * Stand-in for the CrashSight crash-reporting service (a hosted service, not rebuilt). It keeps what
 * it is given in memory and logs it.
 */
package com.crashsight;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each call only records its arguments in the public static fields and lists, and logs them.
 * configure ignores the key, and postException records a report even before configure or start.
 */
public final class CrashSight {
    private static final String TAG = "CrashSight";
    public static String appId;
    public static boolean started;
    public static boolean crashCapture;
    public static String userId;
    public static boolean javascriptMonitor;
    public static final List<Throwable> reported = new ArrayList<>();
    public static final List<Map<String, String>> reportedInfo = new ArrayList<>();

    private CrashSight() {
    }

    public static void configure(Context context, String id, String key, boolean isDebug) {
        appId = id;
        Log.i(TAG, "configure " + id + " debug=" + isDebug);
    }

    public static void start(Context context) {
        started = true;
        Log.i(TAG, "start");
    }

    public static void enableCrashCapture() {
        crashCapture = true;
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user " + id);
    }

    public static void postException(Throwable throwable, Map<String, String> info) {
        reported.add(throwable);
        reportedInfo.add(info);
        Log.i(TAG, "exception " + throwable + " " + info);
    }

    public static void setJavascriptMonitor(WebView webView, boolean enable) {
        javascriptMonitor = enable;
    }
}
