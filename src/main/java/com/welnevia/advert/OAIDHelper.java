/*
 * Obtains the device OAID through the MdidSdkHelper library and hands it to an AppIdsUpdater. The
 * constructor starts the lookup at once. getDeviceIds loads a certificate from assets, sets a
 * global timeout and calls InitSdk with this object as the listener. The result then arrives in
 * onSupport, either from the library or from getDeviceIds itself, which passes an empty
 * IdSupplierImpl for the failure codes. A Throwable from any library call ends the lookup with
 * onIdsValid("").
 */
package com.welnevia.advert;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.PackageHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OAIDHelper implements IIdentifierListener {

    public static final String TAG = "OAIDHelper";
    /**
     * Assigned before the constructor calls getDeviceIds, so every path in that call can reach it.
     */
    private final AppIdsUpdater appIdsUpdater;

    /**
     * Holds InitCert's result: after a success the certificate step is skipped, while a failed
     * check is tried again on the next getDeviceIds call.
     */
    private boolean isCertInit = false;

    /**
     * Single result callback; an empty string means no usable OAID was obtained.
     */
    public interface AppIdsUpdater {
        /**
         * 有效的返回
         */
        void onIdsValid(String oaid);

    }

    public OAIDHelper(Context context, AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
        getDeviceIds(context);
    }

    /**
     * 获取设备的oaid
     */
    public void getDeviceIds(Context cxt) {
        Log.w(TAG, "getDeviceIds");
        if (!isCertInit) {
            try {
                // If reading the certificate or InitCert throws, the updater gets an empty id and
                // InitSdk is never called.
                String cert = loadPemFromAssetFile(cxt);
                isCertInit = MdidSdkHelper.InitCert(cxt, cert);

            } catch (Throwable e) {
                e.printStackTrace();
                appIdsUpdater.onIdsValid("");
                return;
            }
        }
        try {
            MdidSdkHelper.setGlobalTimeout(5000L);
        } catch (Throwable e) {
            e.printStackTrace();
            appIdsUpdater.onIdsValid("");
            return;
        }

        boolean isDev = AppConfig.getInstance().getIsDev();
        int errCode = 0;
        try {
            /**此处的代码需要和开启日志同步 */
            errCode = MdidSdkHelper.InitSdk(cxt, isDev, true, false, false, this);
        } catch (Throwable e) {
            e.printStackTrace();
            appIdsUpdater.onIdsValid("");
            return;
        }

        // 初始化返回码，见 MSA SDK 文档
        IdSupplierImpl idSupplier = new IdSupplierImpl();
        // Codes that the library logs as failures hand a fresh, empty supplier to onSupport, so
        // the updater is still called before getDeviceIds returns.
        if (errCode == 1008616) {
            Log.w(TAG, "cert not init or check not pass");
            onSupport(idSupplier);
            return;
        }


        if (errCode == 1008612) {
            Log.w(TAG, "device not supported");
            onSupport(idSupplier);
            return;
        }

        if (errCode == 1008613) {
            Log.w(TAG, "failed to load config file");
            onSupport(idSupplier);
            return;
        }

        if (errCode == 1008611) {
            Log.w(TAG, "manufacturer not supported");
            onSupport(idSupplier);
            return;
        }

        if (errCode == 1008615) {
            Log.w(TAG, "sdk call error");
            onSupport(idSupplier);
            return;
        }

        // For the delayed and sync-ok codes nothing is sent from here; the code relies on the
        // library calling onSupport through the listener passed to InitSdk.
        if (errCode == 1008614) {
            Log.i(TAG, "result delay (async)");
            return;
        }

        if (errCode == 1008610) {
            Log.i(TAG, "result ok (sync)");
            return;
        }

        // An unrecognised code is only logged, and the updater is not called from this method.
        Log.w(TAG, "getDeviceIds: unknown code: " + errCode);
    }

    /**
     * 获取设备的信息
     */
    @Override
    public void onSupport(IdSupplier supplier) {
        // With no updater the result cannot be delivered and is dropped.
        if (appIdsUpdater == null) {
            Log.w(TAG, "onSupport: callbackListener is null");
            return;
        }
        // A null or unsupported supplier, or a getOAID call that throws, yields an empty id.
        if (supplier == null) {
            Log.w(TAG, "onSupport: supplier is null");
            appIdsUpdater.onIdsValid("");
            return;
        }

        boolean isSupported = supplier.isSupported();
        Log.w(TAG, "onSupport: isSupported " + isSupported);
        if (!isSupported) {
            appIdsUpdater.onIdsValid("");
            return;
        }

        String oaid = null;
        try {
            oaid = supplier.getOAID();
        } catch (Throwable e) {
            e.printStackTrace();
            appIdsUpdater.onIdsValid("");
            return;
        }
        Log.d(TAG, "oaid:" + oaid);

        // The all-zero OAID is passed on as an empty string, the same value the failure paths
        // deliver.
        if ("00000000-0000-0000-0000-000000000000".equals(oaid)) {
            oaid = "";
        }

        appIdsUpdater.onIdsValid(oaid);

    }


    /**
     * Reads the asset named after the package plus '.cert.pem' into one string, ending every line
     * with '\n'. An IOException, including a missing asset, yields an empty string. Closing the
     * reader also closes the asset stream beneath it.
     */
    public static String loadPemFromAssetFile(Context context) {
        BufferedReader in = null;
        try {
            InputStream is = context.getAssets().open(PackageHelper.getPackageName() + ".cert.pem");
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
