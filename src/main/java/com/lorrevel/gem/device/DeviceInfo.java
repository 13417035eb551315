/*
 * Collects identifiers of the device's system-on-chip into a JSON string. It records
 * Build.SOC_MODEL on Android 12 and later, Build.HARDWARE, and three system properties read by
 * reflection through the SystemProperties class, with every value lowercased.
 */
package com.lorrevel.gem.device;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public final class DeviceInfo {
  private static final String TAG = "DeviceInfo";

  private DeviceInfo() {}

  public static String getSoCModel() {
    JSONObject soc = new JSONObject();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        soc.put("Build.SOC_MODEL", Build.SOC_MODEL.toLowerCase(Locale.ROOT));
      }
      soc.put("Build.HARDWARE", Build.HARDWARE.toLowerCase(Locale.ROOT));

      Class<?> c = Class.forName("android.os.SystemProperties");
      Method getString = c.getMethod("get", String.class, String.class);
      String[] keys = {"ro.board.platform", "ro.hardware", "ro.soc.model"};
      for (String key : keys) {
        // The empty default makes a property that is absent skip its key instead of storing an
        // empty value.
        String value = (String) getString.invoke(null, key, "");
        if (value != null && !value.isEmpty()) {
          soc.put(key, value.toLowerCase(Locale.ROOT));
        }
      }
    } catch (Exception e) {
      // Keys gathered before the failure are kept and an error entry is added, so the caller still
      // receives a JSON string.
      Log.e(TAG, "Failed to get SoC information", e);
      try {
        String message = e.getMessage();
        soc.put("error", message != null ? message : e.toString());
      } catch (Exception ignored) {
      }
    }
    return soc.toString();
  }
}
