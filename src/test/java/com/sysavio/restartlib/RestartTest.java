/*
 * Tests RestartPlugin's three restart paths and RestartProxyActivity on a started MainActivity,
 * and each test ends by checking that the relaunch targets MainActivity. The immediate path is
 * checked through the alarm scheduled on the AlarmManager shadow. The delayed and proxy paths are
 * checked by advancing the main looper's clock, then reading the started activity and whether the
 * process was killed. The phoenix path runs under a SecurityManager that turns System.exit into an
 * exception.
 */
package com.sysavio.restartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.mibelix.game.MainActivity;
import com.mibelix.game.RestartProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    /**
     * A relaunch counts as reaching the launcher when its explicit component names MainActivity.
     */
    private static void assertLauncher(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void immediateRestartSetsTheAlarmForTheLauncher() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new RestartPlugin(activity).restartAppImmediately();
        // The exit it posts 100 ms later ends the process, so the clock is not moved.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm's PendingIntent holds the saved intent that will relaunch the app.
        assertLauncher(shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void delayedRestartStartsTheLauncherThenKillsTheProcess() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new RestartPlugin(activity).restartAppWithDelay(300);
        // Moving the paused main looper on by the 300 ms delay runs the posted restart; without
        // this, nothing would have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertLauncher(started);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // A further 100 ms runs the posted kill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @SuppressWarnings("removal")
    public void phoenixRestartStartsTheLauncherTaskBeforeExiting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Saved so the JVM-wide manager can be put back in finally, even if the restart throws.
        SecurityManager previous = System.getSecurityManager();
        // Stops the exit that would end the test JVM; the plug-in then falls back to the alarm.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Allows every other permission check, so only exits are blocked and setting the
            // previous manager back is not refused.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            new RestartPlugin(activity).restartAppWithPhoenix();
        } finally {
            System.setSecurityManager(previous);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertLauncher(started);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void proxyActivityRelaunchesTheLauncherAndEndsItsProcess() {
        RestartProxyActivity proxy = Robolectric.buildActivity(RestartProxyActivity.class).setup().get();
        // Advancing the looper 500 ms lets the proxy's posted relaunch, finish and kill run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertLauncher(shadowOf(proxy).getNextStartedActivity());
        assertTrue(proxy.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
