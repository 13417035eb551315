/*
 * Checks device probes against Robolectric shadows: device level range, network state from the
 * shadow ConnectivityManager, region language from the default locale, display size and the
 * Android version for a forced SDK_INT. It also checks DisplayNotchHelper against a cutout set on
 * the shadow display. BambooTask must run queued tasks one after another on a thread other than
 * the caller's, even when one throws. JSONHelper must tolerate bad input, wrong types and missing
 * keys. The locale and SDK_INT are restored before the test that changes them returns.
 */
package com.selteto.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.LocaleList;
import android.view.DisplayCutout;

import com.selteto.common.BambooTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {

    /** An activity's display, as a device gives it (Robolectric's activity context has none). */
    public static class NotchActivity extends Activity {
        @Override
        public Display getDisplay() {
            return getWindowManager().getDefaultDisplay();
        }
    }

    @Test
    public void probesAnswerFromTheDevice() {
        int level = DeviceHelper.judgeDeviceLevel();
        assertTrue(level >= DeviceHelper.DEVICE_LEVEL_VERY_LOW && level <= DeviceHelper.DEVICE_LEVEL_HIGH);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The wifi info is set both as the type entry and as the active network; clearing only the
        // active one then makes both probes report no network.
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals("wifi", DeviceHelper.getNetworkState());
        assertTrue(NetworkHelper.isNetworkConnected());
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", DeviceHelper.getNetworkState());
        assertFalse(NetworkHelper.isNetworkConnected());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.TAIWAN);
        LocaleList.setDefault(new LocaleList(Locale.TAIWAN));
        // Both the Locale and LocaleList defaults are set to the Taiwan locale, which must give
        // tw; both are restored right after.
        assertEquals("tw", DeviceHelper.getRegionLanguage());
        Locale.setDefault(locale);
        LocaleList.setDefault(new LocaleList(locale));
        Point size = DeviceHelper.getDisplaySize();
        assertEquals(size.x + "x" + size.y, DeviceHelper.getDisplaySizeStr());
        assertTrue(size.x > 0 && size.y > 0);
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to TIRAMISU (API 33), which must report version 13; finally puts the real
        // value back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        try {
            assertEquals("13", DeviceHelper.getAndroidVersion());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void notchGivesTheCutoutInsetsOrNone() {
        Activity activity = Robolectric.buildActivity(NotchActivity.class).setup().get();
        // A display without a cutout gives null.
        assertNull(DisplayNotchHelper.getNotch(activity));
        // Insets of 80 at the top with a bounding rect on the top edge; getNotch returns the
        // insets as Rect(0, 80, 0, 0), not the bounding rect.
        Shadows.shadowOf(activity.getDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 200, 80), null, null));
        assertEquals(new Rect(0, 80, 0, 0), DisplayNotchHelper.getNotch(activity));
    }

    @Test
    public void bambooTaskRunsInOrderOffMainAndJsonNeverThrows() throws Exception {
        List<Integer> order = new ArrayList<>();
        // One countDown task is queued after each numbered task, so when all three have counted
        // down, all numbered tasks before them have run, given in-order execution.
        CountDownLatch done = new CountDownLatch(3);
        Thread main = Thread.currentThread();
        for (int i = 0; i < 3; i++) {
            int n = i;
            BambooTask.addATask(() -> {
                // Records only when running on a thread other than the test's, so each entry shows
                // the task ran off the calling thread.
                if (Thread.currentThread() != main) {
                    order.add(n);
                }
                if (n == 1) {
                    // Task 1 throws after recording itself; 2 still appearing in the list shows
                    // the queue keeps going past a failure.
                    throw new IllegalStateException("a failing task does not stop the next");
                }
            });
            BambooTask.addATask(done::countDown);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2), order);

        JSONHelper json = new JSONHelper("{not json");
        // Unparseable input gives an empty object instead of throwing.
        assertTrue(json.isEmpty());
        json.put("a", 1).put("s", "x");
        assertEquals(1, json.getInt("a", 0));
        // A string under a key read as int falls back to the default, and a missing key read as
        // string gives empty.
        assertEquals(7, json.getInt("s", 7));
        assertEquals("", json.getString("missing"));
        // The object returned for a missing key is not attached to the helper, so putting into it
        // leaves the serialized text unchanged.
        json.getJSONObject("missing").put("b", 2);
        assertEquals("{\"a\":1,\"s\":\"x\"}", new JSONHelper(json.toString()).toString());
    }
}
