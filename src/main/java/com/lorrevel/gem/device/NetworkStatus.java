/*
 * Classifies the current connection into the TYPE_ constants and maps Wi-Fi signal strength to a
 * level from 0 to 3. getType checks transports in this order: an active Wi-Fi network, then
 * Ethernet, then any other internet-capable non-VPN Wi-Fi network, then cellular. For cellular it
 * registers, once and only on Android 12 and later, a telephony display-info listener. That
 * listener's callback fills volatile fields that later calls read to tell 5G from 4G. Until a
 * callback arrives, devices before Android 11 use the deprecated TelephonyManager network type,
 * and the rest report cellular unknown.
 */
package com.lorrevel.gem.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkStatus {
  private static final String TAG = "NetworkStatus";

  public static final int TYPE_NONE = 0;
  public static final int TYPE_WIFI = 1;
  public static final int TYPE_CELLULAR_UNKNOWN = 2;
  public static final int TYPE_CELLULAR_3G = 3;
  public static final int TYPE_CELLULAR_4G = 4;
  public static final int TYPE_CELLULAR_5G = 5;
  public static final int TYPE_ETHERNET = 6;

  /**
   * Sentinel held until the first display-info callback arrives; while it is set, getCellularType
   * uses its fallbacks.
   */
  private static final int DISPLAY_UNKNOWN = -1;
  /**
   * The callback runs on the main executor, while getType may be called from another thread, so
   * these fields are volatile.
   */
  private static volatile int displayNetworkType = DISPLAY_UNKNOWN;
  private static volatile int displayOverrideType;
  private static volatile boolean displayListening;
  /**
   * Starts at -1 so the first resolved type is always logged.
   */
  private static volatile int lastLoggedType = -1;
  private static Object displayCallback;

  private NetworkStatus() {}

  public static int getType(Context context) {
    try {
      ConnectivityManager cm = (ConnectivityManager)
          context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return TYPE_NONE;

      Network activeNetwork = cm.getActiveNetwork();
      NetworkCapabilities activeCaps = activeNetwork != null
          ? cm.getNetworkCapabilities(activeNetwork) : null;
      int type = resolveType(context, cm, activeCaps);
      logTypeChange(type, activeCaps);
      return type;
    } catch (Exception e) {
      Log.w(TAG, "get network type failed", e);
      return TYPE_NONE;
    }
  }

  private static int resolveType(Context context, ConnectivityManager cm,
                                 NetworkCapabilities activeCaps) {
    // Active Wi-Fi is checked before Ethernet. When the active network is something else, such as
    // a VPN or cellular, an internet-capable Wi-Fi network elsewhere still yields TYPE_WIFI.
    if (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      return TYPE_WIFI;
    }
    if (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      return TYPE_ETHERNET;
    }

    if (findWifiCapabilities(cm) != null) {
      return TYPE_WIFI;
    }
    // With no active network and no usable Wi-Fi the result is NONE. An active network that is
    // neither Wi-Fi, Ethernet nor cellular, such as a VPN alone, falls through to
    // TYPE_CELLULAR_UNKNOWN.
    if (activeCaps == null) return TYPE_NONE;
    if (activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      ensureDisplayListener(context);
      return getCellularType(context);
    }
    return TYPE_CELLULAR_UNKNOWN;
  }

  /**
   * Shared by resolveType and getWifiLevel. It returns the Wi-Fi capabilities to read, or null
   * when no Wi-Fi network qualifies.
   */
  private static NetworkCapabilities findWifiCapabilities(ConnectivityManager cm) {
    Network activeNetwork = cm.getActiveNetwork();
    NetworkCapabilities activeCaps = activeNetwork != null
        ? cm.getNetworkCapabilities(activeNetwork) : null;
    if (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      return activeCaps;
    }

    // 当 active network 不是 Wi-Fi 时，扫描全部网络，查找可联网的非 VPN Wi-Fi。
    Network[] networks = cm.getAllNetworks();
    if (networks == null) return null;
    for (Network network : networks) {
      NetworkCapabilities caps = cm.getNetworkCapabilities(network);
      if (caps != null
          && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
          && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        return caps;
      }
    }
    return null;
  }

  /**
   * Logs only when the resolved type differs from the last logged one, so repeated polling stays
   * quiet.
   */
  private static void logTypeChange(int type, NetworkCapabilities activeCaps) {
    if (type == lastLoggedType) return;
    lastLoggedType = type;
    Log.i(TAG, "network type=" + type
        + " activeWifi=" + (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        + " activeCellular=" + (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
        + " activeVpn=" + (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)));
  }

  /**
   * On Android 10 and later the signal strength comes from the Wi-Fi network's capabilities;
   * otherwise, or if it is unspecified, the WifiManager RSSI is used. Integer.MIN_VALUE marks "not
   * found".
   */
  public static int getWifiLevel(Context context) {
    int rssi = Integer.MIN_VALUE;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm != null ? findWifiCapabilities(cm) : null;
        if (caps != null) {
          int signal = caps.getSignalStrength();
          if (signal != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED) {
            rssi = signal;
          }
        }
      }

      if (rssi == Integer.MIN_VALUE) {
        WifiManager wifiManager = (WifiManager)
            context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (info != null) {
          rssi = info.getRssi();
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "get wifi rssi failed", e);
    }

    // An unknown or out-of-range RSSI is reported as the highest level.
    if (rssi == Integer.MIN_VALUE || rssi <= -127 || rssi >= 0) return 3;
    // Example: -55 dBm gives 3, -65 gives 2, -75 gives 1, and -85 gives 0.
    if (rssi >= -60) return 3;
    if (rssi >= -70) return 2;
    if (rssi >= -80) return 1;
    return 0;
  }

  /**
   * An NR_NSA or NR_ADVANCED override reports 5G even when the base network type is LTE. For
   * example, LTE with an NR_NSA override gives 5G, while LTE with no override maps to 4G.
   */
  private static int getCellularType(Context context) {
    if (displayNetworkType != DISPLAY_UNKNOWN) {
      if (displayOverrideType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
          || displayOverrideType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED) {
        return TYPE_CELLULAR_5G;
      }
      return mapNetworkType(displayNetworkType);
    }

    // From Android 11 on, the deprecated query is skipped, so cellular stays unknown until the
    // listener delivers its first value.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      try {
        TelephonyManager telephonyManager = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
          @SuppressWarnings("deprecation")
          int networkType = telephonyManager.getNetworkType();
          return mapNetworkType(networkType);
        }
      } catch (Exception e) {
        Log.w(TAG, "get cellular type failed", e);
      }
    }
    return TYPE_CELLULAR_UNKNOWN;
  }

  /**
   * The flag is set before registration is attempted, so a missing TelephonyManager or a failed
   * registration is not retried on later calls. The method is synchronized so concurrent getType
   * calls register at most one callback.
   */
  private static synchronized void ensureDisplayListener(Context context) {
    if (displayListening || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
    displayListening = true;

    try {
      TelephonyManager telephonyManager = (TelephonyManager)
          context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) return;
      DisplayInfoCallback callback = new DisplayInfoCallback();
      telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callback);
      displayCallback = callback;
    } catch (Exception e) {
      Log.w(TAG, "register display info callback failed", e);
    }
  }

  /**
   * Each display-info change overwrites both fields. getCellularType reads them on its next call
   * instead of being notified.
   */
  private static final class DisplayInfoCallback extends TelephonyCallback
      implements TelephonyCallback.DisplayInfoListener {
    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
      displayNetworkType = info.getNetworkType();
      displayOverrideType = info.getOverrideNetworkType();
    }
  }

  /**
   * IWLAN counts as 4G; the 2G and 3G technologies listed are all reported as 3G; any other value
   * is reported as cellular unknown.
   */
  private static int mapNetworkType(int networkType) {
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_NR:
        return TYPE_CELLULAR_5G;
      case TelephonyManager.NETWORK_TYPE_LTE:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return TYPE_CELLULAR_4G;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_GSM:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return TYPE_CELLULAR_3G;
      default:
        return TYPE_CELLULAR_UNKNOWN;
    }
  }
}
