/*
 * Wraps one private SharedPreferences file with typed read and write calls for strings, booleans
 * and ints. The short get and save forms take their context from Common, so Common must already
 * hold one. The GUID pair is a fixed-key shortcut over the string forms.
 */
package com.selteto.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selteto.common.Common;

/**
 * The SDK's preferences, all in the one file "zhuzi_game_sdk". The methods without a context use
 * Common's.
 */
public class SPHelper {
    private static final String SP_NAME = "zhuzi_game_sdk";
    private static final String GUID = "GUID";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getParams(Context context, String key, String def) {
        // If the key was stored under another type, SharedPreferences throws ClassCastException
        // instead of returning def.
        return sp(context).getString(key, def);
    }

    public static boolean getParams(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static int getParams(Context context, String key, int def) {
        return sp(context).getInt(key, def);
    }

    public static void saveParams(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // read right afterwards already sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static void saveParams(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static String get(String key, String def) {
        return getParams(Common.get().getContext(), key, def);
    }

    public static boolean get(String key, boolean def) {
        return getParams(Common.get().getContext(), key, def);
    }

    public static void save(String key, String value) {
        saveParams(Common.get().getContext(), key, value);
    }

    /**
     * Read the int back through getParams(context, key, int).
     */
    public static void save(String key, int value) {
        sp(Common.get().getContext()).edit().putInt(key, value).apply();
    }

    public static String getGUID() {
        return get(GUID, "");
    }

    public static void saveGUID(String guid) {
        save(GUID, guid);
    }
}
