/*
 * Captures native crash details through LightCrashReporterCompat, keeps the latest one as a single
 * pending JSON string in the Advert.SP_NAME preferences, and later sends it as the "ta_app_crash"
 * event through a ThinkingAnalyticsSDK instance. init installs the reporter once, in the main
 * process only, with a check before and inside a lock; its crash callback runs buildProperties and
 * then cacheCrash. onPrivacyAgreed forwards consent only after a successful init, and init calls
 * it itself when "AcceptAgreement" is already stored. flush removes the pending entry only after
 * track returns without throwing; a newer crash overwrites an unsent one.
 */
package com.welnevia.advert.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.mibelix.sdk.compat.LightCrashReporterCompat;
import com.welnevia.advert.Advert;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.PackageHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeCrashTaReporter {

    private static final String TAG = "NativeCrashTaReporter";
    private static final String LIGHT_CRASH_DATA_SOURCE = "LightCrashReporter";
    private static final String EVENT_NAME = "ta_app_crash";
    private static final String KEY_PENDING_CRASH = "native_crash_ta_pending";
    /**
     * Copied as strings under the same key when present and non-empty.
     */
    private static final String[] STRING_KEYS = new String[]{
            "has_crash",
            "native_installed",
            "native_install_error",
            "marker_read_error",
            "report_mode",
            "report_allowed",
            "report_limit_reason",
            "report_fingerprint",
            "crash_type",
            "signal_name",
            "fault_addr",
            "thread_name",
            "package_name",
            "process_name",
            "device_model"
    };
    /**
     * Parsed as long values; a value that does not parse is kept as a string.
     */
    private static final String[] LONG_KEYS = new String[]{
            "signal",
            "si_code",
            "pid",
            "tid",
            "crash_time",
            "recover_time",
            "android_sdk"
    };
    private static final Object INIT_LOCK = new Object();

    /**
     * Volatile so the unlocked checks in init and onPrivacyAgreed see a value written under the
     * lock.
     */
    private static volatile boolean sInitialized;

    private NativeCrashTaReporter() {
    }

    public static void init(Context context) {
        Context appContext = getAppContext(context);
        if (!shouldInit(appContext)) {
            return;
        }

        // Repeats the check under the lock so two concurrent callers cannot both install the
        // reporter.
        synchronized (INIT_LOCK) {
            if (!shouldInit(appContext)) {
                return;
            }
            try {
                boolean success = LightCrashReporterCompat.init(appContext,
                        crashInfo -> cacheCrash(appContext, buildProperties(crashInfo)));
                if (success) {
                    sInitialized = true;
                    Log.i(TAG, "light-crash初始化成功");
                    if (isAgreementAccepted(appContext)) {
                        onPrivacyAgreed();
                    }
                } else {
                    // A failed init leaves the flag false, so a later init call tries again.
                    sInitialized = false;
                    SDKLog.w(TAG, "light-crash初始化失败: " + LightCrashReporterCompat.getLastError());
                }
            } catch (Throwable throwable) {
                sInitialized = false;
                SDKLog.w(TAG, "light-crash初始化失败: " + errorMessage(throwable));
            }
        }
    }

    /**
     * Consent cannot reach the library before init succeeds; a call made too early is only logged,
     * and init repeats it once the stored agreement flag is true.
     */
    public static void onPrivacyAgreed() {
        if (!sInitialized) {
            SDKLog.w(TAG, "light-crash隐私同意通知失败: init未完成");
            return;
        }
        try {
            boolean success = LightCrashReporterCompat.onPrivacyAgreed();
            if (success) {
                Log.i(TAG, "light-crash隐私同意通知成功");
            } else {
                SDKLog.w(TAG, "light-crash隐私同意通知失败: " + LightCrashReporterCompat.getLastError());
            }
        } catch (Throwable throwable) {
            SDKLog.w(TAG, "light-crash隐私同意通知失败: " + errorMessage(throwable));
        }
    }

    /**
     * Needs both a context and an analytics instance; with no stored crash it returns at once.
     */
    public static void flush(Context context, ThinkingAnalyticsSDK taInstance) {
        Context appContext = getAppContext(context);
        if (appContext == null || taInstance == null) {
            return;
        }

        SharedPreferences spf = appContext.getSharedPreferences(Advert.SP_NAME, Context.MODE_PRIVATE);
        String pending = spf.getString(KEY_PENDING_CRASH, "");
        if (pending == null || pending.length() < 1) {
            return;
        }

        try {
            // A parse or track failure is logged and the entry kept for the next flush.
            taInstance.track(EVENT_NAME, new JSONObject(pending));
            // commit writes synchronously, so the removal is on disk before the success log.
            spf.edit().remove(KEY_PENDING_CRASH).commit();
            Log.i(TAG, "上传新的crash到数数---成功");
        } catch (Throwable throwable) {
            Log.w(TAG, "flush native crash to TA failed: " + errorMessage(throwable));
        }
    }

    /**
     * An empty object, as built from a null map, is not stored, so an earlier pending crash
     * survives.
     */
    private static void cacheCrash(Context context, JSONObject properties) {
        if (properties == null || properties.length() < 1) {
            return;
        }
        context.getSharedPreferences(Advert.SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_CRASH, properties.toString())
                .apply();
    }

    /**
     * Example: {thread_name:"main", signal:"7", extra:"x"} gives reason "native crash<br>thread:
     * main", thread_name as a string, signal as the long 7, and all three entries as strings
     * inside native_crash_raw; keys outside both arrays appear only there. A JSONException stops
     * filling, and the partial object is returned.
     */
    private static JSONObject buildProperties(Map<?, ?> crashInfo) {
        JSONObject props = new JSONObject();
        JSONObject rawCrashInfo = new JSONObject();
        if (crashInfo != null) {
            try {
                for (Map.Entry<?, ?> entry : crashInfo.entrySet()) {
                    String key = valueToString(entry.getKey());
                    if (key != null && key.length() > 0) {
                        rawCrashInfo.put(key, valueToString(entry.getValue()));
                    }
                }

                props.put("#app_crashed_reason", buildCrashReason(crashInfo));
                props.put("#data_source", LIGHT_CRASH_DATA_SOURCE);
                putMappedString(props, crashInfo, "#bundle_id", "package_name");
                putMappedString(props, crashInfo, "#device_model", "device_model");
                props.put("native_crash_raw", rawCrashInfo.toString());
                for (String key : STRING_KEYS) {
                    putString(props, crashInfo, key);
                }
                for (String key : LONG_KEYS) {
                    putLong(props, crashInfo, key);
                }
            } catch (JSONException e) {
                SDKLog.w(TAG, "build native crash properties failed: " + e.getMessage());
            }
        }
        return props;
    }

    /**
     * Starts with "native crash" and appends "<br>key: value" only for non-empty fields, in this
     * fixed order.
     */
    private static String buildCrashReason(Map<?, ?> crashInfo) {
        StringBuilder builder = new StringBuilder("native crash");
        appendReasonPart(builder, "type", getString(crashInfo, "crash_type"));
        appendReasonPart(builder, "signal", getString(crashInfo, "signal_name"));
        appendReasonPart(builder, "signal_code", getString(crashInfo, "si_code"));
        appendReasonPart(builder, "fault_addr", getString(crashInfo, "fault_addr"));
        appendReasonPart(builder, "thread", getString(crashInfo, "thread_name"));
        appendReasonPart(builder, "process", getString(crashInfo, "process_name"));
        appendReasonPart(builder, "time", getString(crashInfo, "crash_time"));
        return builder.toString();
    }

    private static void appendReasonPart(StringBuilder builder, String key, String value) {
        if (value != null && value.length() > 0) {
            builder.append("<br>").append(key).append(": ").append(value);
        }
    }

    private static void putMappedString(JSONObject props, Map<?, ?> crashInfo, String targetKey, String sourceKey)
            throws JSONException {
        String value = getString(crashInfo, sourceKey);
        if (value != null && value.length() > 0) {
            props.put(targetKey, value);
        }
    }

    private static void putString(JSONObject props, Map<?, ?> crashInfo, String key) throws JSONException {
        String value = getString(crashInfo, key);
        if (value != null && value.length() > 0) {
            props.put(key, value);
        }
    }

    /**
     * "1700" becomes the number 1700, "0x1f" fails to parse and is stored as the text "0x1f".
     */
    private static void putLong(JSONObject props, Map<?, ?> crashInfo, String key) throws JSONException {
        String value = getString(crashInfo, key);
        if (value == null || value.length() < 1) {
            return;
        }
        try {
            props.put(key, Long.parseLong(value));
        } catch (NumberFormatException e) {
            props.put(key, value);
        }
    }

    private static String getString(Map<?, ?> crashInfo, String key) {
        if (crashInfo == null || key == null) {
            return null;
        }
        return valueToString(crashInfo.get(key));
    }

    /**
     * Null stays null so callers can skip missing keys instead of writing "null".
     */
    private static String valueToString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Requires a context, no earlier successful init, and the main process.
     */
    private static boolean shouldInit(Context appContext) {
        return appContext != null
                && !sInitialized
                && PackageHelper.isMainProcess(appContext);
    }

    private static boolean isAgreementAccepted(Context context) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences(Advert.SP_NAME, Context.MODE_PRIVATE)
                .getBoolean("AcceptAgreement", false);
    }

    /**
     * Falls back to the given context when it has no application context.
     */
    private static Context getAppContext(Context context) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        return appContext == null ? context : appContext;
    }

    /**
     * Unwraps an InvocationTargetException so the log shows the underlying cause, formatted as
     * "SimpleName: message" or just the class name when the message is null.
     */
    private static String errorMessage(Throwable throwable) {
        if (throwable instanceof InvocationTargetException) {
            Throwable targetException = ((InvocationTargetException) throwable).getTargetException();
            if (targetException != null) {
                throwable = targetException;
            }
        }
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
