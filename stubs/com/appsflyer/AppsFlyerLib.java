/*
 * Stand-in for the AppsFlyer Android SDK (an attribution service, not rebuilt): the calls AFAdvert
 * makes. It keeps the dev key, the start and the logged events in memory and logs them; nothing
 * leaves the device.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public String devKey;
    public boolean started;
    /** Each logged event as {name, values}. */
    public final List<Object[]> loggedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debugLog) {
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        Log.i(TAG, "init " + devKey);
        return this;
    }

    /** Starts only once init has been given a dev key. */
    public void start(Context context) {
        started = devKey != null && !devKey.isEmpty();
        Log.i(TAG, "start -> " + started);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!started) {
            Log.w(TAG, "logEvent before start: " + eventName);
            return;
        }
        loggedEvents.add(new Object[]{eventName, eventValues});
        Log.i(TAG, "logEvent " + eventName + " " + eventValues);
    }
}
