/*
 * Stand-in for ThinkingData's Android SDK (an analytics service, not rebuilt). It sends nothing: it
 * keeps what it is given in memory (super properties, user properties, tracked events, the account,
 * distinct and device ids, the calibrated time) and logs it, and it reads the preset properties from
 * the device. getTrackedEvents, getUserProperties, getAccountId, getCalibratedTime and instanceFor let
 * the example and the tests read what was kept.
 */
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final Map<String, ThinkingAnalyticsSDK> INSTANCES = new LinkedHashMap<>();
    private static volatile long calibratedTime;
    private static volatile long calibratedAtElapsed;

    public enum AutoTrackEventType { APP_INSTALL, APP_START, APP_END, APP_CRASH }

    private final TDConfig config;
    private final String deviceId;
    /**
     * The distinct id here is a new random UUID for each instance and is not stored, so it changes
     * on every launch, unlike the real SDK, which keeps its distinct id on the device across
     * restarts.
     */
    private final String distinctId = UUID.randomUUID().toString();
    private String accountId = "";
    private final JSONObject superProperties = new JSONObject();
    private final JSONObject userProperties = new JSONObject();
    private final List<JSONObject> trackedEvents = new ArrayList<>();
    private final Map<String, Long> timedEvents = new HashMap<>();

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        String androidId = Settings.Secure.getString(config.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = androidId == null || androidId.isEmpty() ? UUID.randomUUID().toString() : androidId;
        Log.i(TAG, "instance " + config.appId + " -> " + config.serverUrl + " mode " + config.mode);
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        synchronized (INSTANCES) {
            ThinkingAnalyticsSDK instance = INSTANCES.get(config.appId);
            if (instance == null) {
                instance = new ThinkingAnalyticsSDK(config);
                INSTANCES.put(config.appId, instance);
            }
            return instance;
        }
    }

    static ThinkingAnalyticsSDK defaultInstance() {
        synchronized (INSTANCES) {
            Iterator<ThinkingAnalyticsSDK> it = INSTANCES.values().iterator();
            return it.hasNext() ? it.next() : null;
        }
    }

    /** The instance started for this app id, or null: for the example and the tests. */
    public static ThinkingAnalyticsSDK instanceFor(String appId) {
        synchronized (INSTANCES) {
            return INSTANCES.get(appId);
        }
    }

    /** Server time from now on: the events' #time counts on from it. */
    public static void calibrateTime(long timestamp) {
        calibratedTime = timestamp;
        calibratedAtElapsed = SystemClock.elapsedRealtime();
        Log.i(TAG, "calibrateTime " + timestamp);
    }

    /** The last time given to calibrateTime, 0 if none: for the example and the tests. */
    public static long getCalibratedTime() {
        return calibratedTime;
    }

    private static long now() {
        return calibratedTime == 0 ? System.currentTimeMillis()
                : calibratedTime + SystemClock.elapsedRealtime() - calibratedAtElapsed;
    }

    /**
     * Only the requested types are logged: no install, start, end or crash events are ever
     * recorded here, unlike the real SDK, which tracks them on its own once this is called, so
     * they never show up in getTrackedEvents.
     */
    public synchronized void enableAutoTrack(List<AutoTrackEventType> types) {
        Log.i(TAG, "enableAutoTrack " + types);
    }

    public synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
        Log.i(TAG, "setSuperProperties " + properties);
    }

    public synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    public synchronized void unsetSuperProperty(String name) {
        superProperties.remove(name);
        Log.i(TAG, "unsetSuperProperty " + name);
    }

    public synchronized void clearSuperProperties() {
        for (String name : names(superProperties)) {
            superProperties.remove(name);
        }
        Log.i(TAG, "clearSuperProperties");
    }

    public String getDistinctId() {
        return distinctId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId == null ? "" : accountId;
        Log.i(TAG, "login " + accountId);
    }

    public synchronized void logout() {
        accountId = "";
        Log.i(TAG, "logout");
    }

    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, SystemClock.elapsedRealtime());
        Log.i(TAG, "timeEvent " + eventName);
    }

    public void track(String eventName, JSONObject properties) {
        record("track", eventName, properties);
    }

    public void track(TDFirstEvent event) {
        record("track_first", event.eventName, event.properties);
    }

    private synchronized void record(String type, String eventName, JSONObject properties) {
        JSONObject merged = copy(superProperties);
        merge(merged, properties);
        Long start = timedEvents.remove(eventName);
        JSONObject event = new JSONObject();
        try {
            if (start != null) {
                merged.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
            event.put("#type", type).put("#event_name", eventName).put("#time", getTimeString(new Date(now())))
                    .put("#distinct_id", distinctId).put("#account_id", accountId).put("properties", merged);
        } catch (JSONException ignored) {
        }
        trackedEvents.add(event);
        Log.i(TAG, type + " " + event);
    }

    /** The events tracked so far, oldest first (the live list): for the example and the tests. */
    public synchronized List<JSONObject> getTrackedEvents() {
        return trackedEvents;
    }

    /** The user's properties as they stand: for the example and the tests. */
    public synchronized JSONObject getUserProperties() {
        return copy(userProperties);
    }

    public synchronized void user_set(JSONObject properties) {
        merge(userProperties, properties);
        Log.i(TAG, "user_set " + properties);
    }

    public synchronized void user_setOnce(JSONObject properties) {
        for (String name : names(properties)) {
            if (!userProperties.has(name)) {
                put(userProperties, name, properties.opt(name));
            }
        }
        Log.i(TAG, "user_setOnce " + properties);
    }

    public synchronized void user_add(JSONObject properties) {
        for (String name : names(properties)) {
            double sum = userProperties.optDouble(name, 0) + properties.optDouble(name, 0);
            put(userProperties, name, sum == Math.rint(sum) ? (Object) (long) sum : (Object) sum);
        }
        Log.i(TAG, "user_add " + properties);
    }

    public synchronized void user_append(JSONObject properties) {
        append(properties, false);
        Log.i(TAG, "user_append " + properties);
    }

    public synchronized void user_uniqAppend(JSONObject properties) {
        append(properties, true);
        Log.i(TAG, "user_uniqAppend " + properties);
    }

    private void append(JSONObject properties, boolean unique) {
        for (String name : names(properties)) {
            JSONArray list = userProperties.optJSONArray(name);
            if (list == null) {
                list = new JSONArray();
                put(userProperties, name, list);
            }
            JSONArray added = properties.optJSONArray(name);
            for (int i = 0; added != null && i < added.length(); i++) {
                if (!unique || !contains(list, added.opt(i))) {
                    list.put(added.opt(i));
                }
            }
        }
    }

    private static boolean contains(JSONArray list, Object value) {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.opt(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    public synchronized void user_unset(String... names) {
        for (String name : names) {
            userProperties.remove(name);
        }
        Log.i(TAG, "user_unset " + String.join(",", names));
    }

    public synchronized void user_delete() {
        for (String name : names(userProperties)) {
            userProperties.remove(name);
        }
        Log.i(TAG, "user_delete");
    }

    public String getTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public TDPresetProperties getPresetProperties() {
        Context context = config.context;
        TDPresetProperties preset = new TDPresetProperties();
        preset.os = "Android";
        preset.osVersion = Build.VERSION.RELEASE;
        preset.deviceId = deviceId;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        preset.carrier = telephony == null ? "" : telephony.getSimOperatorName();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A connected network that is not Wi-Fi reports the platform's type name, such as
        // "MOBILE", unlike the real SDK, which reports the mobile generation (2G, 3G, 4G or 5G).
        preset.networkType = network == null || !network.isConnected() ? "NULL"
                : network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : network.getTypeName();
        preset.zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        preset.bundleId = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            preset.appVersion = info.versionName;
        } catch (Exception e) {
            preset.appVersion = "";
        }
        preset.systemLanguage = Locale.getDefault().getLanguage();
        preset.manufacture = Build.MANUFACTURER;
        preset.deviceModel = Build.MODEL;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        preset.screenWidth = metrics.widthPixels;
        preset.screenHeight = metrics.heightPixels;
        return preset;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        if (object != null) {
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                names.add(it.next());
            }
        }
        return names;
    }

    private static void merge(JSONObject target, JSONObject source) {
        for (String name : names(source)) {
            put(target, name, source.opt(name));
        }
    }

    private static JSONObject copy(JSONObject object) {
        JSONObject copy = new JSONObject();
        merge(copy, object);
        return copy;
    }

    private static void put(JSONObject target, String name, Object value) {
        try {
            target.put(name, value);
        } catch (JSONException ignored) {
        }
    }
}
