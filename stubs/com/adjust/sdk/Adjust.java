/*
 * Stand-in for the Adjust Android SDK 4.x (an attribution service, not rebuilt): the static entry
 * points AdjustAdvert calls. It keeps the config and the tracked events in memory and logs
 * the rest; nothing leaves the device.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";
    public static AdjustConfig config;
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate app token " + adjustConfig.appToken + " (" + adjustConfig.environment + ")");
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    /** No attribution is known before Adjust's server has answered, and it never answers here. */
    public static AdjustAttribution getAttribution() {
        return null;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        Log.i(TAG, "session callback parameter " + key + "=" + value);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.i(TAG, "appWillOpenUrl " + url);
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent " + event.eventToken + (event.currency == null ? "" : " revenue " + event.revenue + " " + event.currency));
    }
}
