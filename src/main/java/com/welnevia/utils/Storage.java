/*
 * Stores string values in one private SharedPreferences file and, for server-backed keys, fronts a
 * remote store reached through HttpClient. getServerKey answers from the local copy when it is
 * non-empty and otherwise fetches remotely, caching the reply through setServerKey. setServerKey
 * can write remotely first and cache only after the server confirms. Keys are the prefix and key
 * concatenated, and a saved locale is kept as separate language and country entries.
 */
package com.welnevia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welnevia.listener.StorageListener;
import com.welnevia.net.HttpClient;
import com.selteto.common.net.HttpCallback;

import java.util.Locale;

public class Storage {
    private static final String SP_NAME = "Game_Sdk";
    public static void getServerKey(final Context context, final String pre, final String key, final StorageListener storageListener){
        String realKey = pre + key;
        SharedPreferences sp = getSharedPreferences(context);
        String def = "";
        // Local and remote lookups share the concatenated key; for example, pre user_ and key
        // coins become user_coins.
        String value = sp.getString(pre + key, "");

        if (value == null) {
            value = def;
        }
        Log.d("storage", "local pre=" + pre + "key=" + key + "value=" + value);

        // An empty local value is treated as absent, so it always triggers a server fetch.
        if (value.equals("")) {
            HttpClient.getStorage(realKey, new HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    Log.d("storage", "load server pre=" + pre + "key=" + key + "value=" + data);
                    // The fetched value is cached locally only, without being written back. An
                    // empty reply is skipped by setServerKey but is still reported to the listener
                    // as success.
                    setServerKey(context, pre, key, data, false);
                    if(storageListener != null){
                        storageListener.onSuccess(key,data);
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    if(storageListener != null){
                        storageListener.onFailed(key,message);
                    }
                }
            });
        }else{
            if(storageListener != null){
                storageListener.onSuccess(key,value);
            }
        }
    }

    public static void setServerKey(final Context context, final String pre, final String key, String value, boolean saveAtServer){
        // Empty values are ignored entirely, so this method cannot clear a key.
        if (value.equals("")) {return;}
        final String realKey = pre + key;
        if (saveAtServer) {
            final String finalValue = value;
            HttpClient.setStorage(realKey, value, new HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    Log.d("storage", "set server pre=" + pre + "key=" + key + "value=" + finalValue);

                    // The local copy is written only in the success callback, so a failed server
                    // write leaves the previous local value in place.
                    SharedPreferences.Editor spe = getSharedPreferences(context).edit();
                    spe.putString(realKey, finalValue);
                    spe.apply();
                }

                @Override
                public void onFail(int code, String message) {
                    Log.e("server", message);
                }
            });
        } else {
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a following getServerKey sees the new value.
            SharedPreferences.Editor spe = getSharedPreferences(context).edit();
            spe.putString(realKey, value);
            spe.apply();
        }
    }

    public static void saveLanguage(Context context, Locale locale){
        SharedPreferences.Editor spe = getSharedPreferences(context).edit();
        spe.putString("Language", locale.getLanguage());
        spe.putString("Country", locale.getCountry());
        spe.apply();
    }

    public static void clearLanguage(Context context){
        SharedPreferences.Editor spe = getSharedPreferences(context).edit();
        spe.remove("Language");
        spe.remove("Country");
        spe.apply();
    }

    public static Locale getLanguage(Context context){
        SharedPreferences sp = getSharedPreferences(context);

        String language = sp.getString("Language","");
        String country = sp.getString("Country","");
        // Both parts must be non-empty, so a locale saved with an empty country, such as a
        // language-only locale, reads back as null.
        if (language == null || country == null || language.equals("") || country.equals("")){
            return null;
        }else{
            return new Locale(language,country);
        }
    }

    private static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static void save(Context context, String key, String value){
         SharedPreferences.Editor spe = getSharedPreferences(context).edit();
         spe.putString(key,value);
         spe.apply();
    }

    private static void delete(Context context, String key){
        SharedPreferences.Editor spe = getSharedPreferences(context).edit();
        spe.remove(key);
        spe.apply();
    }
}
