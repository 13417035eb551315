/*
 * Sends analytics events through a class that is found by reflection at run time, so this code
 * works whether or not that class is on the classpath. initBambooAnalyticsReflection resolves its
 * static get and its taEvent(String, JSONObject) method once, using double-checked locking.
 * reportBambooEvent then fetches the instance and forwards the event, dropping it silently if
 * anything is missing or throws. reportClientError and reportSdkError wrap a type and a
 * description in a payload, and genCommonJSON builds a base payload of log id, names, version and
 * device fields.
 */
package com.selteto.common.helper;

import com.selteto.common.SDKLog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相关事件数据埋点数据上报
 */
public class EventUtil {
    public static final String EVENT_CLIENT_ERROR = "bamboo_client_error";
    public static final String EVENT_ANDROID_SDK_ERROR = "bamboo_android_sdk_error";
    public static final String EVENT_NETWORK_ERROR = "bamboo_network_error";

    /**
     * Volatile, so a thread that sees sIsBambooChecked set by the synchronized block also sees the
     * method references written before it.
     */
    private static volatile Method sBambooGetMethod;
    private static volatile Method sBambooTaEventMethod;
    private static volatile boolean sIsBambooChecked = false;

    public static String EVENT_LOG_LEVEL_ERROR = "ERROR";
    public static String EVENT_LOG_LEVEL_NETWORK_ERROR = "NETWORK_ERROR";
    public static String EVENT_LOG_LEVEL_NETWORK_RESPONSE_ERROR = "NETWORK_RESPONSE_ERROR";
    public static String EVENT_LOG_LEVEL_CRASH = "CRASH";
    public static String EVENT_LOG_LEVEL_MEMORY_WARNING = "MEMORY_WARNING";
    public static String EVENT_LOG_LEVEL_PERFORMANCE_WARNING = "PERFORMANCE_WARNING";

    /**
     * 上报sdk相关数据
     */
    public static void reportBambooEvent(String event, JSONObject params){
        // Throwable is caught so no failure in lookup, invocation or the target method reaches the
        // caller.
        try {
            initBambooAnalyticsReflection();
            // A failed lookup leaves these null, and because the checked flag is set anyway the
            // lookup is never retried.
            if (sBambooGetMethod != null && sBambooTaEventMethod != null){
                // The receiver is null because get is static.
                Object bambooInstance = sBambooGetMethod.invoke(null);
                if(bambooInstance != null){
                    // A null params throws here, and the catch drops the event.
                    SDKLog.i("HttpLogReport", "upload " + event + ": " + params.toString());
                    sBambooTaEventMethod.invoke(bambooInstance, event, params);
                }
            }
        }catch (Throwable throwable){

        }
    }

    public static void reportClientError(String errorType, String errorDescription){
        try{
            JSONObject properties = new JSONObject();
            properties.put("error_type", errorType);
            properties.put("error_description", errorDescription);
            EventUtil.reportBambooEvent(EventUtil.EVENT_CLIENT_ERROR, properties);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void reportSdkError(String errorType, String errorDescription){
        try{
            JSONObject properties = new JSONObject();
            properties.put("error_type", errorType);
            properties.put("error_description", errorDescription);
            EventUtil.reportBambooEvent(EventUtil.EVENT_ANDROID_SDK_ERROR, properties);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static JSONObject genCommonJSON(){
        JSONObject jsonObject = new JSONObject();
        Date date = new Date();
        try{
            // log_id and timestamp share one Date, so they agree; log_name formats a fresh Date
            // and can differ by a second.
            jsonObject.put("log_id", generateLogId(date));
            SimpleDateFormat formatter = new SimpleDateFormat("'Crash_'yyyy-MM-dd_HH:mm:ss", Locale.getDefault());
            jsonObject.put("log_name", formatter.format(new Date()));
        }catch (JSONException e){
        }

        // A second try block, so a JSON failure in the first does not skip the version and device
        // fields.
        try{
            jsonObject.put("app_version", PackageHelper.getAppVersionCode());
            jsonObject.put("device_model", DeviceHelper.getDeviceModel());
            jsonObject.put("os_version", DeviceHelper.getAndroidVersion());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            jsonObject.put("timestamp", formatter.format(date));
        }catch (JSONException e){
        }
        return jsonObject;
    }

    private static void initBambooAnalyticsReflection(){
        if (!sIsBambooChecked) {
            synchronized (EventUtil.class) {
                if(!sIsBambooChecked){
                    try {
                        Class<?> clazz = Class.forName("com.welnevia.BambooAnalytics");
                        sBambooGetMethod = clazz.getMethod("get");
                        sBambooTaEventMethod = clazz.getMethod("taEvent", String.class, JSONObject.class);
                    } catch (Throwable throwable) {
                    } finally {
                        // Set in finally so the lookup runs at most once, even when the class is
                        // absent.
                        sIsBambooChecked = true;
                    }
                }
            }
        }
    }

    private static String generateLogId(Date date) {
        // Result has the form "android_" plus 32 hex characters plus "_yyyyMMddHHmmss", built from
        // the UUID with its dashes removed.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        return "android"+"_"+ uuid + new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault()).format(date);
    }
}
