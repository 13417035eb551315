/*
 * Robolectric tests for device queries: the SoC description JSON, the network type and Wi-Fi level
 * under shadowed connectivity, and the display mode chosen for a target refresh rate. Each test
 * first sets up the shadowed system services, then calls the code and checks what it reports.
 */
package com.lorrevel.gem.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    @Test
    public void socModelGivesTheDeviceSocFields() throws Exception {
        JSONObject soc = new JSONObject(DeviceInfo.getSoCModel());
        // Each field is expected to be a lower-cased copy of the Build value, and the JSON must
        // carry no error key.
        assertEquals(Build.HARDWARE.toLowerCase(), soc.getString("Build.HARDWARE"));
        assertEquals(Build.SOC_MODEL.toLowerCase(), soc.getString("Build.SOC_MODEL"));
        assertTrue(!soc.has("error"));
    }

    @Test
    public void networkTypeAndWifiLevelFollowTheConnection() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Putting Wi-Fi capabilities on the active network is what makes the type Wi-Fi. Clearing
        // all networks later leaves no active network, so the type becomes none.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertEquals(NetworkStatus.TYPE_WIFI, NetworkStatus.getType(context));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-65);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        assertEquals(2, NetworkStatus.getWifiLevel(context));

        shadowOf(cm).clearAllNetworks();
        assertEquals(NetworkStatus.TYPE_NONE, NetworkStatus.getType(context));
    }

    @Test
    public void refreshRatePicksTheLowestMultipleOfTheTarget() {
        // Three modes share 320x470, which matches Robolectric's default display, and one is
        // larger. For a 40 Hz target, 80 and 120 are multiples and 80 is lower, so mode 2 is
        // expected. The 40 Hz mode is not picked because its size differs.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(0, 320, 470, 60f),
                new Display.Mode(1, 320, 470, 120f),
                new Display.Mode(2, 320, 470, 80f),
                new Display.Mode(3, 640, 940, 40f));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 60 Hz is no multiple of 40: the lowest multiple at the current size wins.
        DisplayRefreshRate.request(activity, 40);
        // Idling the main looper lets any work the request posted finish before the window
        // attributes are read.
        shadowOf(activity.getMainLooper()).idle();

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(2, params.preferredDisplayModeId);
        assertEquals(80f, params.preferredRefreshRate, 0.01f);
    }
}
