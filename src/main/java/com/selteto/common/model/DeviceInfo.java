/*
 * Keeps process-wide device and user identifiers in static fields that any caller reads through
 * the getters. initDeviceInfo copies the channel, app id and package name once from AppConfig and
 * PackageHelper, while initDeviceIds and setDeviceIds fill deviceId and distinctId. Those two ids
 * are write-once: a non-empty value is never replaced, so whichever source supplies one first
 * keeps it. The IMEI value is kept in memory and also saved under the preference key "DeviceId",
 * so getImei can still return it after the process restarts.
 */
package com.selteto.common.model;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.helper.SPHelper;

/**
 * 设备信息
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final Object mDeviceLock = new Object();
    private static String imei;
    private static String oaid;
    private static String packageName = "";
    private static String appId = "";
    private static final String deviceType = "android";
    /**
     * 打包渠道号
     */
    private static String sdkChannel = "";

    /**
     * 设备唯一id
     */
    private static String deviceId = "";
    private static String distinctId = "";
    /**
     * 渠道用户id
     */
    private static String openId = "";
    /**
     * 用户id
     */
    private static int userId = 0;

    public static String getDeviceType() {
        return deviceType;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getPlat() {
        return "zhuzi";
    }

    public static String getSdkChannel() {
        return sdkChannel;
    }

    public static String getAgent() {
        return "welnevia_android";
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDistinctId() {
        return distinctId;
    }

    /**
     * 仅在尚未设置时设置deviceId和distinctId
     */
    public static void setDeviceIds(String _deviceId, String _distinctId) {
        // Each id is set only when the current value is empty and the new one is not; for example,
        // after initDeviceIds has set deviceId, a later setDeviceIds("x", "y") leaves deviceId
        // unchanged and sets distinctId only if that is still empty.
        if (TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(_deviceId)) {
            deviceId = _deviceId;
        }
        if (TextUtils.isEmpty(distinctId) && !TextUtils.isEmpty(_distinctId)) {
            distinctId = _distinctId;
        }
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String oid) {
        openId = oid;
    }

    public static int getUserId() {
        return userId;
    }

    public static void setUserId(int id) {
        userId = id;
    }

    public static String getImei() {
        // A non-empty in-memory value wins; otherwise the persisted "DeviceId" preference is read,
        // defaulting to "" so callers never get null when nothing was ever set.
        if (imei != null && imei.length() >= 1) {
            return imei;
        }
        return SPHelper.getParams(Common.get().getContext(), "DeviceId", "");
    }

    public static void setImei(String _id) {
        // Null or empty input is ignored, so a stored IMEI can be replaced but never cleared.
        if (_id != null && _id.length() > 0) {
            imei = _id;
            SPHelper.saveParams(Common.get().getContext(), "DeviceId", imei);
        }
    }

    public static String getOaid() {
        // Before any successful setOaid the field is null, and it is reported as "".
        if (oaid == null) {
            return "";
        }
        return oaid;
    }

    public static void setOaid(String _oaid) {
        if (_oaid != null && _oaid.length() > 0) {
            oaid = _oaid;
        }
    }

    /**
     * Values are copied once, so later changes in AppConfig are not seen until this runs again.
     */
    public static void initDeviceInfo() {
        sdkChannel = AppConfig.getInstance().getSdkChannel();
        appId = AppConfig.getInstance().getAppId();
        packageName = PackageHelper.getPackageName();
    }

    /**
     * Returns the existing deviceId if set, else the stored GUID, else a valid ANDROID_ID, which
     * is also saved as the GUID; if the Android ID is rejected, the context is null or the lookup
     * throws, deviceId stays empty and the value from SPHelper.getGUID is returned, so the next
     * call tries again.
     */
    public static String initDeviceIds() {
        SDKLog.i(TAG, "initDeviceIds:" + deviceId);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        String guid = SPHelper.getGUID();
        if (TextUtils.isEmpty(guid)) {
            Context context = Common.get().getContext();
            if (context != null) {
                try {
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (!TextUtils.isEmpty(androidId) && !isInvalidAndroidId(androidId)) {
                        deviceId = androidId;
                        guid = androidId;
                        SPHelper.saveGUID(guid);
                    }
                    // Logged even when the value was rejected as invalid.
                    SDKLog.i(TAG, "init android device:" + androidId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceId = guid;
        }
        return guid;
    }


    public static boolean isInvalidAndroidId(String androidId) {
        // Matches only strings made entirely of '0', '-' and '_', such as "0000000000000000",
        // which are treated as placeholders; "a1b2" does not match, and the caller checks for null
        // and empty before calling.
        return androidId.matches("[0\\-_]+");
    }
}
