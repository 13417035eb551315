/*
 * Robolectric tests for the local push plug-in. They cover scheduling in each alarm mode, skipping
 * a push in the foreground or after expiry, the tap trampoline and its one-shot deep link, cancel
 * and listing, the strategy setting, and the settings shortcuts. Each test starts with the game
 * activity up and the plug-in initialized. Results are read from the shadowed AlarmManager and
 * NotificationManager and from the events and ids the plug-in stores.
 */
package com.lorrevel.gem.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.mibelix.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushPluginTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The Unity activity is up, as when the game's C# calls the plug-in.
        Robolectric.buildActivity(MainActivity.class).setup();
        LocalPushPlugin.initialize();
    }

    private String events() {
        return LocalPushStore.getDiagnosticEvents(app).toString();
    }

    /**
     * Matches an alarm by the action of its saved PendingIntent, which must end in _SHOW_ and the
     * push id. When nothing matches it returns null, and the asserts that use the result throw.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("_SHOW_" + id)) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Fires the alarm, then drains the main looper so any work it posted, including the
     * notification, is done before the asserts.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleShowsPastPushesAndFiresAlarmsInTheChosenMode() throws Exception {
        long now = System.currentTimeMillis();
        // A time already past is shown at once instead of being scheduled, and the empty title
        // falls back to the application label.
        LocalPushPlugin.schedule(1, "", "Your energy is full", "", now - 1000, false, 0);
        Notification shown = notifications.getNotification(1);
        assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
            shown.extras.getString(Notification.EXTRA_TITLE));

        // Exact alarms are allowed here so the alarm_clock and exact_idle strategies are honored.
        // Each mode is expected to log its own mode= event.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        LocalPushPlugin.setAlarmStrategy("alarm_clock");
        LocalPushPlugin.schedule(2, "Raid", "Starts now", "", now + 60_000, true, now + 120_000);
        ShadowAlarmManager.ScheduledAlarm alarmClock = alarmOf(2);
        assertNotNull(alarmClock.getAlarmClockInfo());
        LocalPushPlugin.setAlarmStrategy("exact_idle");
        LocalPushPlugin.schedule(3, "Shop", "Refreshed", "", now + 60_000, false, 0);
        ShadowAlarmManager.ScheduledAlarm exact = alarmOf(3);
        assertNull(exact.getAlarmClockInfo());
        assertTrue(exact.isAllowWhileIdle());
        // With exact alarms refused, push 4 is expected to fall back to inexact_idle. Its expiry
        // is soon plus 2000 ms, short enough for the test to wait it out later.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        long soon = System.currentTimeMillis();
        LocalPushPlugin.schedule(4, "Gift", "Claim it", "", soon + 1000, true, soon + 2000);
        ShadowAlarmManager.ScheduledAlarm inexact = alarmOf(4);
        assertTrue(events(), events().contains("mode=alarm_clock") && events().contains("mode=exact_idle")
            && events().contains("mode=inexact_idle"));
        // Ids come back ascending and comma-separated; push 1 is absent because it was shown when
        // it was scheduled.
        assertEquals("2,3,4", LocalPushPlugin.getScheduledIds());

        fire(alarmClock);
        assertEquals("Raid", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        // The game is in the foreground, and push 3 is not to show there.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Push 3 passed false as its sixth schedule argument, while pushes 2 and 4 passed true.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(java.util.List.of(game));
        fire(exact);
        assertNull(notifications.getNotification(3));
        assertTrue(events(), events().contains("SKIPPED_FOREGROUND"));
        // Sleeps until push 4's expiry has passed. The max with zero keeps the delay from going
        // negative, which Thread.sleep rejects.
        Thread.sleep(Math.max(0, soon + 2000 - System.currentTimeMillis()));
        fire(inexact);
        assertNull(notifications.getNotification(4));
        assertTrue(events(), events().contains("\"event\":\"SKIPPED_EXPIRED\",\"id\":4"));
        assertEquals("", LocalPushPlugin.getScheduledIds());

        // An expiry no later than the trigger time is refused at schedule time, so push 5 leaves
        // only an event and no id.
        LocalPushPlugin.schedule(5, "Late", "Too late", "", now + 60_000, true, now + 60_000);
        assertTrue(events(), events().contains("SKIPPED_SCHEDULE_EXPIRED"));
        assertEquals("", LocalPushPlugin.getScheduledIds());
    }

    @Test
    public void tapOpensTheGameAndTheDeepLinkIsReadOnce() {
        // Scheduled for the current time, so it is posted at once and its content intent can be
        // read.
        LocalPushPlugin.schedule(7, "Mail", "A gift arrived", "game://mail?id=7", System.currentTimeMillis(), true, 0);
        Intent tap = shadowOf(notifications.getNotification(7).contentIntent).getSavedIntent();
        shadowOf(app).clearNextStartedActivities();
        // Only onCreate is driven; in it the trampoline must start MainActivity and finish itself.
        LocalPushLaunchActivity trampoline = Robolectric.buildActivity(LocalPushLaunchActivity.class, tap).create().get();
        assertTrue(trampoline.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The deep link is handed out once; a second read gives an empty string, not null.
        assertEquals("game://mail?id=7", LocalPushPlugin.consumeDeepLink());
        assertEquals("", LocalPushPlugin.consumeDeepLink());
    }

    @Test
    public void cancelListAndStrategyAnswerFromTheStore() throws Exception {
        long later = System.currentTimeMillis() + 3_600_000;
        LocalPushPlugin.schedule(12, "B", "b", "", later, true, 0);
        LocalPushPlugin.schedule(3, "A", "a", "", later, true, 0);
        // Push 30 is already due, so it is shown instead of scheduled. That leaves two alarms and
        // the ids 3,12 in sorted order, although 12 was scheduled first.
        LocalPushPlugin.schedule(30, "C", "c", "", System.currentTimeMillis() - 1, true, 0);
        assertEquals("3,12", LocalPushPlugin.getScheduledIds());
        assertEquals(2, alarms.getScheduledAlarms().size());

        LocalPushPlugin.cancel(3);
        assertEquals("12", LocalPushPlugin.getScheduledIds());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The diagnostics JSON holds the remaining schedules, the channel importance and the event
        // log, which includes the cancel.
        org.json.JSONObject diagnostics = new org.json.JSONObject(LocalPushPlugin.getDiagnosticsJson());
        assertEquals(12, diagnostics.getJSONArray("scheduled").getJSONObject(0).getInt("id"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, diagnostics.getInt("channelImportance"));
        assertTrue(diagnostics.getJSONArray("events").toString().contains("CANCELLED"));

        assertEquals("auto", LocalPushPlugin.getAlarmStrategy());
        LocalPushPlugin.setAlarmStrategy("alarm_clock");
        assertEquals("alarm_clock", LocalPushPlugin.getAlarmStrategy());
        // An unknown strategy name resets the setting to auto.
        LocalPushPlugin.setAlarmStrategy("sometimes");
        assertEquals("auto", LocalPushPlugin.getAlarmStrategy());

        LocalPushPlugin.cancelAll();
        assertEquals("", LocalPushPlugin.getScheduledIds());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // cancelAll also removes posted notifications, including push 30's.
        assertEquals(0, notifications.size());
    }

    /**
     * Registers a fake settings activity for the action, adding the app's package URI when
     * forPackage is set, so the PackageManager resolves exactly that intent.
     */
    private void resolvable(String action, boolean forPackage) {
        Intent intent = new Intent(action);
        if (forPackage) {
            intent.setData(android.net.Uri.fromParts("package", app.getPackageName(), null));
        }
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = action;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void settingsPagesOpenTheirPageOrFallBack() {
        // checkActivities makes startActivity throw for intents nothing resolves, so a page opens
        // only if resolvable registered it.
        shadowOf(app).checkActivities(true);
        shadowOf(app).clearNextStartedActivities();
        ShadowBuild.setManufacturer("Xiaomi");
        // With nothing registered for this manufacturer, the auto-start page cannot open and the
        // call reports false.
        assertFalse(LocalPushPlugin.openOemAutoStartSettings());

        resolvable(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false);
        assertTrue(LocalPushPlugin.openOemBackgroundSettings());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        resolvable(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
        // With only the app details page resolvable, the exact-alarm shortcut falls back to it.
        // Once the exact-alarm request page is registered too, that page is opened instead.
        LocalPushPlugin.openExactAlarmSettings();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        resolvable(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, true);
        LocalPushPlugin.openExactAlarmSettings();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
    }
}
