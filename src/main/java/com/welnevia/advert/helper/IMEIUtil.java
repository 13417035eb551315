package com.welnevia.advert.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Reads the device's IMEI. It needs READ_PHONE_STATE, and from Android 10 only privileged apps
 * may read it; "" whenever it can't be read.
 */
public class IMEIUtil {

    public static String getIMEI(Context context) {
        try {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager == null ? null : telephonyManager.getImei();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }
}
