/*
 * Stand-in for the MSA OAID SDK (the device identifier SDK of China's Mobile Security Alliance, a
 * vendor AAR that can't be had): one class serving both API versions that the code calls, 1.0.25
 * (OAID1025Adapter) and 1.1+ (OAIDHelper). It answers at once with an OAID derived from the device's
 * ANDROID_ID, or from its build when that is unset; it checks no certificate.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    private static final String TAG = "MdidSdkHelper";
    /** InitSdk's code for a result handed over before it returns. */
    private static final int INIT_INFO_RESULT_OK = 1008610;

    public static boolean InitCert(Context context, String cert) {
        return cert != null && !cert.isEmpty();
    }

    public static void setGlobalTimeout(long timeoutMs) {
    }

    /** The 1.1+ API: hands the supplier to IIdentifierListener.onSupport. */
    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        listener.onSupport(supplier(context));
        return INIT_INFO_RESULT_OK;
    }

    /** The 1.0.25 API: hands the supplier to IIdentifierListener.OnSupport. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        IdSupplier supplier = supplier(context);
        listener.OnSupport(supplier.isSupported(), supplier);
        return INIT_INFO_RESULT_OK;
    }

    private static IdSupplier supplier(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId == null || androidId.isEmpty() ? Build.FINGERPRINT + Build.MODEL : androidId;
        String oaid = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + seed).getBytes(StandardCharsets.UTF_8)).toString();
        Log.i(TAG, "oaid " + oaid);
        return new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return oaid;
            }
        };
    }
}
