package com.selteto.common.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.selteto.common.Common;

/**
 * The installed package's name, version and meta-data.
 */
public class PackageHelper {

    public static String getPackageName() {
        return Common.get().getContext().getPackageName();
    }

    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        Context context = Common.get().getContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The version name, or "" when the package cannot be read.
     */
    public static String getAppVersion() {
        try {
            String name = packageInfo().versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version code, or 0 when the package cannot be read.
     */
    public static int getAppVersionCode() {
        try {
            return (int) packageInfo().getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * An int (or resource) value of the application's meta-data, or def when it has none.
     */
    public static int getMetaDataInt(Context context, String key, int def) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? def : info.metaData.getInt(key, def);
        } catch (PackageManager.NameNotFoundException e) {
            return def;
        }
    }

    /**
     * True in the process that carries the package's own name.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
