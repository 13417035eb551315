/*
 * Keeps local push state in one private SharedPreferences file: one JSON record per push id under
 * record_<id>, plus the alarm strategy, a one-shot deep link and a capped JSON array of diagnostic
 * events. A record holds only the id, title, trigger time and expiry out of the arguments save
 * receives, so get and getAll return just those four fields. Writes use apply, so they return
 * before reaching disk. getAll calls getIds and get while already holding the class lock, which is
 * reentrant.
 */
package com.lorrevel.gem.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences store of the scheduled local pushes, the alarm strategy, the pending deep link
 * and a bounded list of recent events. Every method locks the class, so the Unity thread and the
 * main thread can call it at once.
 */
public final class LocalPushStore {
    private static final String PREFS_NAME = "local_push_store";
    private static final String KEY_RECORD_PREFIX = "record_";
    private static final String KEY_ALARM_STRATEGY = "alarm_strategy";
    private static final String KEY_PENDING_DEEP_LINK = "pending_deep_link";
    private static final String KEY_EVENTS = "events";
    /**
     * This is the cap on stored events, so with 50 stored, recordEvent adding one more removes the
     * oldest.
     */
    private static final int MAX_EVENTS = 50;

    /**
     * This is the push as parse rebuilds it from JSON. Through the opt getters, a missing title
     * reads as "" and a missing time reads as 0.
     */
    public static final class Record {
        public final int id;
        public final String title;
        public final long triggerAtMillis;
        public final long expireAtMillis;

        Record(int id, String title, long triggerAtMillis, long expireAtMillis) {
            this.id = id;
            this.title = title;
            this.triggerAtMillis = triggerAtMillis;
            this.expireAtMillis = expireAtMillis;
        }
    }

    private LocalPushStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void save(Context context, int id, String title, String body, String deepLink,
                                         long triggerAtMillis, boolean showInForeground, long expireAtMillis) {
        try {
            JSONObject json = new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("triggerAtMillis", triggerAtMillis)
                .put("expireAtMillis", expireAtMillis);
            // The key depends only on the id, so saving an id again overwrites its earlier record.
            prefs(context).edit().putString(KEY_RECORD_PREFIX + id, json.toString()).apply();
        } catch (JSONException e) {
            // On a JSON failure nothing is written, and any earlier record for the id stays.
            Log.e(LocalPushPlugin.TAG, "Failed to save local push id=" + id, e);
        }
    }

    /** The stored record of one id, or null. */
    public static synchronized Record get(Context context, int id) {
        // A missing key passes null to parse, which returns null, and unreadable JSON also yields
        // null.
        return parse(prefs(context).getString(KEY_RECORD_PREFIX + id, null));
    }

    public static synchronized void remove(Context context, int id) {
        prefs(context).edit().remove(KEY_RECORD_PREFIX + id).apply();
    }

    /** Removes every record; the strategy, the pending deep link and the events stay. */
    public static synchronized void clear(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Matching keys are removed through one editor, so a single apply commits all the removals
        // together.
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(KEY_RECORD_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** The stored records, by ascending id. */
    public static synchronized List<Record> getAll(Context context) {
        List<Record> records = new ArrayList<>();
        // A null from get, meaning an unreadable record, is skipped, so the list can be shorter
        // than getIds.
        for (int id : getIds(context)) {
            Record record = get(context, id);
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    /** The stored ids, ascending. */
    public static synchronized int[] getIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(KEY_RECORD_PREFIX)) {
                try {
                    // A key such as record_7 yields 7, and a suffix that is not an int is skipped
                    // by the catch.
                    ids.add(Integer.parseInt(key.substring(KEY_RECORD_PREFIX.length())));
                } catch (NumberFormatException ignored) {
                    // Not a record key.
                }
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        // The key set has no set order, so sorting is what makes the ids ascending: keys record_12
        // and record_3 give [3, 12].
        Arrays.sort(result);
        return result;
    }

    /** Appends {time, event, id, detail} to the recent events, dropping the oldest past the bound. */
    public static synchronized void recordEvent(Context context, String event, int id, String detail) {
        // Reads the current array (empty when absent or unreadable), appends to it, trims it and
        // writes it back as one string. The class lock keeps concurrent calls in this process from
        // losing entries.
        JSONArray events = getDiagnosticEvents(context);
        try {
            events.put(new JSONObject()
                .put("time", System.currentTimeMillis())
                .put("event", event)
                .put("id", id)
                .put("detail", detail == null ? "" : detail));
        } catch (JSONException e) {
            Log.e(LocalPushPlugin.TAG, "Failed to record event " + event, e);
            // Returning here leaves the stored events unchanged.
            return;
        }
        // remove(0) shifts the rest down, so this drops the oldest entries until 50 remain.
        while (events.length() > MAX_EVENTS) {
            events.remove(0);
        }
        prefs(context).edit().putString(KEY_EVENTS, events.toString()).apply();
    }

    /** The recent events, oldest first. */
    public static synchronized JSONArray getDiagnosticEvents(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            // An unreadable stored value reads as an empty list, which the next recordEvent then
            // overwrites.
            return new JSONArray();
        }
    }

    public static synchronized String getAlarmStrategy(Context context) {
        // Defaults to "auto" when no strategy was ever set.
        return prefs(context).getString(KEY_ALARM_STRATEGY, "auto");
    }

    /** "alarm_clock" and "exact_idle" are kept; any other value is stored as "auto". */
    public static synchronized void setAlarmStrategy(Context context, String strategy) {
        // For example, "exact" or null is stored as "auto".
        String value = "alarm_clock".equals(strategy) || "exact_idle".equals(strategy) ? strategy : "auto";
        prefs(context).edit().putString(KEY_ALARM_STRATEGY, value).apply();
    }

    public static synchronized void setPendingDeepLink(Context context, String deepLink) {
        // A null link is stored as "", which consumePendingDeepLink treats as no link.
        prefs(context).edit().putString(KEY_PENDING_DEEP_LINK, deepLink == null ? "" : deepLink).apply();
    }

    /** Returns the pending deep link once, then "". */
    public static synchronized String consumePendingDeepLink(Context context) {
        String deepLink = prefs(context).getString(KEY_PENDING_DEEP_LINK, "");
        if (!deepLink.isEmpty()) {
            // The read and the removal share one lock, so two callers cannot both get the same
            // link.
            prefs(context).edit().remove(KEY_PENDING_DEEP_LINK).apply();
        }
        return deepLink;
    }

    private static Record parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            // The id is required: JSON without it throws, and parse returns null.
            return new Record(json.getInt("id"), json.optString("title"),
                json.optLong("triggerAtMillis"), json.optLong("expireAtMillis"));
        } catch (JSONException e) {
            Log.e(LocalPushPlugin.TAG, "Failed to read local push record", e);
            return null;
        }
    }
}
