/*
 * Collects static app and device facts as plain values or as one JSON text, reading them from the
 * context, PackageManager, Build and system services. Each method stands alone and recomputes its
 * value on every call. Failures that a method catches are logged and turned into defaults instead
 * of thrown.
 */
package com.sysavio.gem.gamepulse.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.sysavio.gem.gamepulse.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App and device identity handed to the native core by GamePulse.publishIdentity.
 */
public class MetadataInfo {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** 0 when the package info cannot be read. */
    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.getLongVersionCode() : 0L;
    }

    /** "" when the package info cannot be read or has no version name. */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A package with no versionName also yields "", so this method never returns null.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The device fields as a JSON object string: maker, model, ABI, CPU cores, total memory, screen
     * size and the GPU strings Unity passed to initialize.
     */
    public static String getDeviceFields(Context context, String gpuVendor, String gpuName, String gpuVersion) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("manufacturer", Build.MANUFACTURER);
            fields.put("brand", Build.BRAND);
            fields.put("model", Build.MODEL);
            fields.put("device", Build.DEVICE);
            fields.put("hardware", Build.HARDWARE);
            // The first supported ABI is the device's most preferred one; an empty list gives "".
            fields.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            fields.put("sdkInt", Build.VERSION.SDK_INT);
            fields.put("cpuCores", Runtime.getRuntime().availableProcessors());
            // totalMemory is left out of the JSON when the ActivityManager service is unavailable;
            // totalMem is counted in bytes.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);
                fields.put("totalMemory", memoryInfo.totalMem);
            }
            // The pixel sizes come from the context's current resources, so width and height
            // follow the current orientation.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            fields.put("screenWidth", metrics.widthPixels);
            fields.put("screenHeight", metrics.heightPixels);
            // Null GPU strings become "", so the GPU keys are written even when the caller passed
            // null.
            fields.put("gpuVendor", gpuVendor != null ? gpuVendor : "");
            fields.put("gpuName", gpuName != null ? gpuName : "");
            fields.put("gpuVersion", gpuVersion != null ? gpuVersion : "");
        } catch (JSONException e) {
            // Fields put before the failure stay in the object, so a partial JSON text is
            // returned.
            Logger.e("getDeviceFields fail", e);
        }
        return fields.toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic PackageInfo only; a missing package throws
            // NameNotFoundException, which is caught below.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Logger.e("getPackageInfo fail", e);
            return null;
        }
    }
}
