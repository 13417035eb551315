/*
 * Exercises the shared Common singleton and its helpers. The first test registers two lifecycle
 * callbacks and starts MainActivity and then a plain Activity. It checks that ActivityManager
 * tracks both the current activity and the app's own activity, and that permission results and key
 * presses reach the registered callbacks. A callback may also unregister itself while it is being
 * called. The second test does the same for network listeners through the shadow
 * ConnectivityManager. The third checks that SDKLog takes its starting level from the stored
 * log_level, and that TimeHelper.normalizeDateTime accepts formatted text, seconds or
 * milliseconds.
 */
package com.selteto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;
import android.view.KeyEvent;

import com.mibelix.game.MainActivity;
import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.helper.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void tracksActivitiesAndDispatchesToCallbacks() {
        List<String> events = new ArrayList<>();
        // This callback removes itself on its first permission result, so the second result, code
        // 9088, is never recorded.
        Common.get().registerLifecycleCallback(new ActivityLifecycleCallback() {
            @Override
            public void onActivityResumed(Activity activity) {
                events.add("resumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onRequestPermissionsResult(Activity activity, int code, String[] p, int[] r) {
                events.add("permission " + code);
                Common.get().unregisterLifecycleCallback(this);
            }
        });
        // Returns true only for the back key; Common.onKeyDown passes that answer through, as the
        // two asserts below show.
        Common.get().registerLifecycleCallback(new ActivityLifecycleCallback() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        ActivityManager manager = Common.get().getActivityManager();
        // getActivity gives the plain page started last, while getOwnActivity stays on
        // MainActivity.
        assertSame(page.get(), manager.getActivity());
        assertSame(game, manager.getOwnActivity());
        assertTrue(ActivityManager.isForeground());

        Common.get().onRequestPermissionsResult(game, 9087, new String[0], new int[0]);
        Common.get().onRequestPermissionsResult(game, 9088, new String[0], new int[0]);
        // Resume events come in start order, and only the first permission code appears because
        // the callback unregistered during that dispatch.
        assertEquals(List.of("resumed MainActivity", "resumed Activity", "permission 9087"), events);
        assertTrue(Common.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, 4)));
        assertFalse(Common.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, 29)));

        // Once the page is destroyed it is no longer valid, and getActivity falls back to the game
        // activity.
        page.pause().stop().destroy();
        assertFalse(ActivityManager.isValid(page.get()));
        assertSame(game, manager.getActivity());
    }

    @Test
    public void networkListenersMayRegisterTwiceAndLeaveWhileCalled() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> calls = new ArrayList<>();
        NetworkHelper.NetworkChangeListener listener = new NetworkHelper.NetworkChangeListener() {
            @Override
            public void onNetworkAvailable(Network network) {
                calls.add("available");
                NetworkHelper.unregisterNetworkChangeListener(this);
            }

            @Override
            public void onNetworkLost(Network network) {
                calls.add("lost");
            }
        };
        NetworkHelper.registerNetworkChangeListener(listener);
        // Registering the same listener twice still leaves one system network callback.
        NetworkHelper.registerNetworkChangeListener(listener);
        assertEquals(1, Shadows.shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = Shadows.shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Calls the system callback directly; the listener unregisters itself inside
        // onNetworkAvailable, after which the system callback is gone and the later onLost records
        // nothing.
        callback.onAvailable(cm.getActiveNetwork());
        assertTrue(Shadows.shadowOf(cm).getNetworkCallbacks().isEmpty());
        callback.onLost(cm.getActiveNetwork());
        assertEquals(List.of("available"), calls);
    }

    @Test
    public void logLevelStartsFromStoredValueAndDateTimesNormalize() throws Exception {
        java.lang.reflect.Field level = SDKLog.class.getDeclaredField("level");
        level.setAccessible(true);
        // -1 returns SDKLog to its unset state, so the next log call takes its level from the
        // stored log_level.
        level.set(null, -1);
        SPHelper.save("log_level", Log.WARN);
        // With WARN stored, info is dropped and warn passes; setLevel(VERBOSE) then lets info
        // through.
        SDKLog.i("SDKLogTest", "hidden");
        SDKLog.w("SDKLogTest", "shown");
        SDKLog.setLevel(Log.VERBOSE);
        SDKLog.i("SDKLogTest", "debug on");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKLogTest")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("shown", "debug on"), logged);

        TimeZone zone = TimeZone.getDefault();
        // A fixed GMT+08 zone makes epoch values format to a known local time; the previous
        // default is restored at the end.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08"));
        // Well-formed text is returned as is and the second argument ignored; empty or unparseable
        // text falls back to the second argument read as seconds or milliseconds, both giving the
        // same string; null text with a non-numeric fallback gives an empty string.
        assertEquals("2024-03-05 10:11:12", TimeHelper.normalizeDateTime("2024-03-05 10:11:12", "1"));
        assertEquals("2024-03-05 10:11:12", TimeHelper.normalizeDateTime("", "1709604672"));
        assertEquals("2024-03-05 10:11:12", TimeHelper.normalizeDateTime("bad", "1709604672000"));
        assertEquals("", TimeHelper.normalizeDateTime(null, "x"));
        TimeZone.setDefault(zone);
    }
}
