/*
 * Schedules, shows, cancels and reports on local notifications for a host that calls these static
 * methods. It uses AlarmManager broadcasts and LocalPushStore, which keeps pending records, an
 * event log, the alarm strategy and a pending deep link. schedule does one of three things: it
 * drops an already expired push, shows a push at once when its trigger time has passed, or saves
 * the push and arms an alarm whose broadcast intent carries every field of the push. Each public
 * entry point first resolves a context through getAppContext, which reads the current activity by
 * reflection and caches its application context in a volatile static that initialize can also
 * seed. The remaining public methods open system or vendor settings screens and build a JSON
 * diagnostics snapshot.
 */
package com.lorrevel.gem.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local push plugin backed by AlarmManager and LocalPushStore.
 */
public final class LocalPushPlugin {
    public static final String TAG = "LocalPush";
    /**
     * Single channel for every notification posted here; ensureChannel re-creates it under this id
     * on each call, and diagnostics read its importance.
     */
    public static final String CHANNEL_ID = "local_push";
    /**
     * Extra keys written into the alarm and click intents; within this class
     * EXTRA_EXPIRATION_MILLIS is never written and is read only by resolveExpireAtMillis, as a
     * duration.
     */
    public static final String EXTRA_ID = "local_push_id";
    public static final String EXTRA_TITLE = "local_push_title";
    public static final String EXTRA_BODY = "local_push_body";
    public static final String EXTRA_DEEP_LINK = "local_push_deeplink";
    public static final String EXTRA_TRIGGER_AT = "local_push_trigger_at";
    public static final String EXTRA_SHOW_IN_FOREGROUND = "local_push_show_in_foreground";
    public static final String EXTRA_EXPIRATION_MILLIS = "local_push_expiration_millis";
    public static final String EXTRA_EXPIRE_AT = "local_push_expire_at";
    /**
     * Activity named by class string and resolved inside the app's own package when the
     * alarm-clock info intent is built.
     */
    public static final String MAIN_ACTIVITY = "com.mibelix.game.MainActivity";

    /**
     * Added to the id to form the request code of the alarm-clock show intent, keeping it apart
     * from the click intent, which uses the bare id; for example, id 7 gives request code 100007.
     */
    private static final int ALARM_SHOW_REQUEST_CODE_OFFSET = 100000;
    /**
     * Application context set by initialize and by each successful getAppContext lookup; it is
     * volatile so a value written on one thread is seen by others.
     */
    private static volatile Context cachedAppContext;

    /**
     * Static-only holder; never instantiated.
     */
    private LocalPushPlugin() {
    }

    /**
     * Resolves the context itself and does nothing when none can be found, so it cannot seed the
     * cache on its own.
     */
    public static void initialize() {
        Context context = getAppContext();
        if (context != null) {
            initialize(context);
        }
    }

    /**
     * Caches the application context and creates the notification channel; a null context or a
     * null application context leaves the cache unchanged.
     */
    public static void initialize(Context context) {
        if (context == null) {
            return;
        }
        // Only the application context is cached, so the static field never holds on to an
        // activity.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return;
        }
        cachedAppContext = appContext;
        ensureChannel(appContext);
    }

    /**
     * Main scheduling entry. The id keys the stored record, the alarm PendingIntent and the
     * notification, so scheduling the same id again replaces the earlier push. An expireAtMillis
     * of zero or less means the push never expires.
     */
    public static void schedule(int id, String title, String body, String deepLink, long triggerAtMillis,
                                boolean showInForeground, long expireAtMillis) {
        Context context = getAppContext();
        if (context == null) {
            Log.e(TAG, "schedule skipped: application context is not available");
            return;
        }

        ensureChannel(context);

        // Nulls become empty strings so neither the store nor the intent extras receive null;
        // showNotification later replaces an empty title with the app label.
        String safeTitle = title == null ? "" : title;
        String safeBody = body == null ? "" : body;
        String safeDeepLink = deepLink == null ? "" : deepLink;
        long now = System.currentTimeMillis();

        // Example: trigger 1000 and expire 900 close the window even when now is 500, because the
        // expiry is not after the trigger; any stale alarm and record for the id are cleared.
        if (isExpireWindowClosed(now, triggerAtMillis, expireAtMillis)) {
            cancelAlarm(context, id);
            LocalPushStore.remove(context, id);
            LocalPushStore.recordEvent(context, "SKIPPED_SCHEDULE_EXPIRED", id,
                "expireAt=" + expireAtMillis);
            Log.i(TAG, "schedule skipped: local push id=" + id + " expireAt=" + expireAtMillis);
            return;
        }

        // A trigger time at or before now is shown at once without going through deliver, so the
        // foreground check and showInForeground do not apply on this path.
        if (triggerAtMillis <= now) {
            cancelAlarm(context, id);
            Log.i(TAG, "Showing local push id=" + id);
            showNotification(context, id, safeTitle, safeBody, safeDeepLink);
            LocalPushStore.remove(context, id);
            LocalPushStore.recordEvent(context, "DELIVERED_IMMEDIATE", id, "");
            return;
        }

        // Cancelling first leaves at most one alarm per id after a reschedule; the record is saved
        // before arming, so it stays listed even when scheduleAlarm returns "unavailable".
        cancelAlarm(context, id);
        LocalPushStore.save(context, id, safeTitle, safeBody, safeDeepLink, triggerAtMillis,
            showInForeground, expireAtMillis);
        String alarmMode = scheduleAlarm(context, id, safeTitle, safeBody, safeDeepLink, triggerAtMillis,
            showInForeground, expireAtMillis);
        // delaySec uses integer division; for example, a trigger 90500 ms away records
        // delaySec=90.
        LocalPushStore.recordEvent(context, "SCHEDULED", id,
            "mode=" + alarmMode + ",delaySec=" + ((triggerAtMillis - now) / 1000L)
                + ",batteryOpt=" + isIgnoringBatteryOptimizations(context));
        Log.i(TAG, "Scheduled local push id=" + id + " mode=" + alarmMode + " at=" + triggerAtMillis
            + " expireAt=" + expireAtMillis);
    }

    /**
     * Clears the alarm, any shown notification and the stored record for one id; for an unknown
     * id, cancelAlarm finds no PendingIntent and returns, and the other steps act on nothing.
     */
    public static void cancel(int id) {
        Context context = getAppContext();
        if (context == null) {
            Log.e(TAG, "cancel skipped: application context is not available");
            return;
        }
        cancelAlarm(context, id);
        cancelNotification(context, id);
        LocalPushStore.remove(context, id);
        LocalPushStore.recordEvent(context, "CANCELLED", id, "");
        Log.i(TAG, "Cancelled local push id=" + id);
    }

    public static void cancelAll() {
        Context context = getAppContext();
        if (context == null) {
            Log.e(TAG, "cancelAll skipped: application context is not available");
            return;
        }
        // Alarms are found through the stored records, so an armed alarm whose record is not in
        // the store is not cancelled by this loop.
        for (LocalPushStore.Record record : LocalPushStore.getAll(context)) {
            cancelAlarm(context, record.id);
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // NotificationManager.cancelAll removes every notification this app has posted, not
            // only the ones created by this class.
            manager.cancelAll();
        }
        LocalPushStore.clear(context);
        // Id 0 marks events that concern no single push.
        LocalPushStore.recordEvent(context, "CANCELLED_ALL", 0, "");
        Log.i(TAG, "Cancelled all local pushes");
    }

    /**
     * Joins the stored ids with commas in the order getIds returns them; for example, ids 3 and 12
     * give "3,12". No context or no ids gives an empty string.
     */
    public static String getScheduledIds() {
        Context context = getAppContext();
        if (context == null) {
            return "";
        }
        int[] ids = LocalPushStore.getIds(context);
        if (ids.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    /**
     * Delegates to the store's consume method; without a context it returns an empty string.
     */
    public static String consumeDeepLink() {
        Context context = getAppContext();
        if (context == null) {
            return "";
        }
        return LocalPushStore.consumePendingDeepLink(context);
    }

    /**
     * Returns false when no context is available, even though the context overload returns true
     * before Android 12.
     */
    public static boolean canScheduleExactAlarms() {
        Context context = getAppContext();
        return context != null && canScheduleExactAlarms(context);
    }

    public static boolean isIgnoringBatteryOptimizations() {
        Context context = getAppContext();
        return context != null && isIgnoringBatteryOptimizations(context);
    }

    /**
     * Returns "auto" when there is no context; otherwise returns the stored value, which
     * shouldUseAlarmClock compares with "alarm_clock" and "exact_idle".
     */
    public static String getAlarmStrategy() {
        Context context = getAppContext();
        if (context == null) {
            return "auto";
        }
        return LocalPushStore.getAlarmStrategy(context);
    }

    /**
     * The event records the strategy read back from the store after saving, not the argument, so
     * it shows what the store actually kept.
     */
    public static void setAlarmStrategy(String strategy) {
        Context context = getAppContext();
        if (context == null) {
            return;
        }
        LocalPushStore.setAlarmStrategy(context, strategy);
        LocalPushStore.recordEvent(context, "STRATEGY_CHANGED", 0,
            "strategy=" + LocalPushStore.getAlarmStrategy(context));
    }

    /**
     * Open system settings that grant the app SCHEDULE_EXACT_ALARM (Android 12+).
     * Falls back to the app details page when the setting is unavailable.
     */
    public static void openExactAlarmSettings() {
        Context context = getAppContext();
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            // The package URI scopes the settings screen to this app.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            if (tryStartActivity(context, intent)) {
                return;
            }
        }
        openApplicationDetails(context);
    }

    /**
     * Open the system battery optimization settings, falling back to the app details page.
     */
    public static void openBatteryOptimizationSettings() {
        Context context = getAppContext();
        if (context == null) {
            return;
        }
        if (tryStartActivity(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return;
        }
        openApplicationDetails(context);
    }

    /**
     * Open OEM-specific background/power management pages when available.
     * Falls back to battery optimization settings and app details page.
     */
    public static boolean openOemBackgroundSettings() {
        Context context = getAppContext();
        if (context == null) {
            return false;
        }

        // Manufacturer and brand are combined and lowercased, so a match on either one selects a
        // vendor branch.
        String manufacturer = normalizedManufacturer();
        String packageName = context.getPackageName();
        String appName = getApplicationLabel(context);

        // In each vendor branch the candidate screens are tried in order until one starts; if none
        // starts, control falls through to the generic battery screen and then to app details.
        if (isXiaomiFamily(manufacturer)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                "com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            // This first screen receives this app's package name and label as extras.
            intent.putExtra("package_name", packageName);
            intent.putExtra("package_label", appName);
            if (tryStartActivity(context, intent)) {
                return true;
            }
            if (tryStartComponent(context,
                "com.miui.securitycenter",
                "com.miui.powercenter.PowerSettings")) {
                return true;
            }
        } else if (isHuaweiFamily(manufacturer)) {
            if (tryStartComponent(context,
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")) {
                return true;
            }
            if (tryStartComponent(context,
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity")) {
                return true;
            }
            if (tryStartComponent(context,
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")) {
                return true;
            }
            // The last candidate in this branch lives in a different system package from the three
            // before it.
            if (tryStartComponent(context,
                "com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")) {
                return true;
            }
        } else if (isVivoFamily(manufacturer)) {
            if (tryStartComponent(context,
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")) {
                return true;
            }
            if (tryStartComponent(context,
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")) {
                return true;
            }
            if (tryStartComponent(context,
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManagerActivity")) {
                return true;
            }
        } else if (isOppoFamily(manufacturer)) {
            if (tryStartComponent(context,
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity")) {
                return true;
            }
            if (tryStartComponent(context,
                "com.oplus.battery",
                "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")) {
                return true;
            }
            if (tryStartComponent(context,
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")) {
                return true;
            }
        }

        // Shared fallback for unknown vendors and for vendor branches where no candidate started.
        if (tryStartActivity(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return true;
        }
        // Reached only after every earlier screen failed to start; the result then reports whether
        // app details opened.
        return openApplicationDetails(context);
    }

    /**
     * Open OEM auto-start management page when available.
     */
    public static boolean openOemAutoStartSettings() {
        Context context = getAppContext();
        if (context == null) {
            return false;
        }

        String manufacturer = normalizedManufacturer();
        String packageName = context.getPackageName();

        if (isXiaomiFamily(manufacturer)) {
            if (tryStartComponent(context,
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity")) {
                return true;
            }

            // The second attempt pairs a custom action with an explicit class and passes the
            // package under a different extra key than the background screen uses.
            Intent permissionEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
            permissionEditor.setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
            permissionEditor.putExtra("extra_pkgname", packageName);
            if (tryStartActivity(context, permissionEditor)) {
                return true;
            }
        } else if (isHuaweiFamily(manufacturer)
            || isVivoFamily(manufacturer)
            || isOppoFamily(manufacturer)) {
            // These three families have no separate auto-start screen here and reuse the
            // background chain, which resolves the context again and ends in its own fallbacks.
            return openOemBackgroundSettings();
        }

        // Reached for unknown vendors, and for the first vendor family when both of its screens
        // fail.
        return openApplicationDetails(context);
    }

    /**
     * Return a JSON object string with key runtime diagnostics for troubleshooting.
     */
    public static String getDiagnosticsJson() {
        Context context = getAppContext();
        if (context == null) {
            return "{}";
        }
        // Any exception while building, including JSONException from put, is logged and turned
        // into "{}", the same value returned without a context.
        try {
            JSONObject json = new JSONObject();
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("release", Build.VERSION.RELEASE);
            json.put("aggressiveOem", isAggressiveBackgroundOem());
            json.put("alarmStrategy", LocalPushStore.getAlarmStrategy(context));
            json.put("canScheduleExactAlarms", canScheduleExactAlarms(context));
            json.put("isIgnoringBatteryOptimizations", isIgnoringBatteryOptimizations(context));
            json.put("isCharging", isCharging(context));
            json.put("isPowerSaveMode", isPowerSaveMode(context));
            json.put("isDeviceIdleMode", isDeviceIdle(context));

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            boolean notificationsEnabled = manager != null && manager.areNotificationsEnabled();
            // -1 stands for no manager or no channel found.
            int channelImportance = -1;
            if (manager != null) {
                NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
                if (channel != null) {
                    channelImportance = channel.getImportance();
                }
            }
            json.put("notificationsEnabled", notificationsEnabled);
            json.put("channelImportance", channelImportance);

            // Each stored record is listed with its id, title and both times; body and deep link
            // are left out.
            JSONArray scheduled = new JSONArray();
            for (LocalPushStore.Record record : LocalPushStore.getAll(context)) {
                JSONObject item = new JSONObject();
                item.put("id", record.id);
                item.put("title", record.title);
                item.put("triggerAtMillis", record.triggerAtMillis);
                item.put("expireAtMillis", record.expireAtMillis);
                scheduled.put(item);
            }
            json.put("scheduled", scheduled);
            json.put("events", LocalPushStore.getDiagnosticEvents(context));
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to build diagnostics json", e);
            return "{}";
        }
    }

    /**
     * Chooses the expiry for an incoming alarm intent. An explicit absolute time wins, then a
     * duration added to the intent's trigger time, then the persisted record, then 0 for no
     * expiry. Example: with no EXTRA_EXPIRE_AT, a duration of 60000 and a trigger of 1000 give
     * 61000. The intent must not be null; persisted may be null.
     */
    static long resolveExpireAtMillis(Intent intent, LocalPushStore.Record persisted) {
        if (intent.hasExtra(EXTRA_EXPIRE_AT)) {
            // An explicit value, even 0, is returned as is; intents built by
            // createAlarmPendingIntent always carry this extra.
            return intent.getLongExtra(EXTRA_EXPIRE_AT, 0L);
        }
        if (intent.hasExtra(EXTRA_EXPIRATION_MILLIS)) {
            long durationMillis = intent.getLongExtra(EXTRA_EXPIRATION_MILLIS, 0L);
            // A duration of zero or less means no expiry and does not fall back to the persisted
            // record.
            if (durationMillis <= 0L) {
                return 0L;
            }
            // A missing trigger extra counts as 0, which makes the result the duration alone.
            long triggerAtMillis = intent.getLongExtra(EXTRA_TRIGGER_AT, 0L);
            return triggerAtMillis + durationMillis;
        }
        return persisted == null ? 0L : persisted.expireAtMillis;
    }

    /**
     * Runs the final checks when a push is due. It returns false for an expired push or a
     * suppressed foreground one, and otherwise returns true after handing the push to
     * showNotification. Every path removes the stored record and records one event, so no handled
     * push stays listed as scheduled.
     */
    static boolean deliver(Context context, int id, String title, String body, String deepLink,
                           long triggerAtMillis, boolean showInForeground, long expireAtMillis) {
        long now = System.currentTimeMillis();
        if (isExpireWindowClosed(now, triggerAtMillis, expireAtMillis)) {
            Log.i(TAG, "Skipping local push id=" + id + " expireAt=" + expireAtMillis);
            LocalPushStore.remove(context, id);
            LocalPushStore.recordEvent(context, "SKIPPED_EXPIRED", id,
                "expireAt=" + expireAtMillis);
            return false;
        }
        // A push that is not allowed in the foreground is dropped, not postponed, when the app's
        // process is in the foreground at firing time.
        if (!showInForeground && isAppInForeground(context)) {
            Log.i(TAG, "Skipping local push id=" + id + " because app is in foreground");
            LocalPushStore.remove(context, id);
            LocalPushStore.recordEvent(context, "SKIPPED_FOREGROUND", id, "");
            return false;
        }
        Log.i(TAG, "Showing local push id=" + id);
        showNotification(context, id, title, body, deepLink);
        LocalPushStore.remove(context, id);
        LocalPushStore.recordEvent(context, "DELIVERED", id, "");
        return true;
    }

    /**
     * Arms one RTC_WAKEUP alarm and returns the mode label used in events: "unavailable",
     * "alarm_clock", "exact_idle" or "inexact_idle". The PendingIntent is built with the same
     * request code and action as in cancelAlarm, so both methods refer to the same alarm for an
     * id.
     */
    static String scheduleAlarm(Context context, int id, String title, String body, String deepLink,
                                  long triggerAtMillis, boolean showInForeground, long expireAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "AlarmManager is unavailable");
            LocalPushStore.recordEvent(context, "ERROR_NO_ALARM_MANAGER", id, "");
            return "unavailable";
        }

        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent with
        // this call's values; FLAG_IMMUTABLE provides the mutability flag that apps targeting
        // Android 12 must specify.
        PendingIntent pendingIntent = createAlarmPendingIntent(
            context,
            id,
            title,
            body,
            deepLink,
            triggerAtMillis,
            showInForeground,
            expireAtMillis,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Without exact-alarm access the inexact idle alarm is used, which the system may deliver
        // later than triggerAtMillis.
        if (canScheduleExactAlarms(context)) {
            if (shouldUseAlarmClock(context)) {
                // Alarm-clock mode needs a show intent, which the system opens when the user taps
                // the alarm's info.
                PendingIntent showIntent = createAlarmShowIntent(context, id);
                AlarmManager.AlarmClockInfo alarmClockInfo =
                    new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent);
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
                return "alarm_clock";
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent);
                return "exact_idle";
            }
        } else {
            Log.w(TAG, "Exact alarm permission missing; falling back to setAndAllowWhileIdle for id=" + id);
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent);
            return "inexact_idle";
        }
    }

    static void cancelAlarm(Context context, int id) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to cancel it. The placeholder extras do not affect matching; the action and request
        // code, both derived from id, do.
        PendingIntent pendingIntent = createAlarmPendingIntent(context, id, "", "", "", 0L, false, 0L,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        // Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup for this id
        // return null.
        pendingIntent.cancel();
    }

    static void showNotification(Context context, int id, String title, String body, String deepLink) {
        // The channel is ensured on each call, so posting does not depend on initialize having run
        // first.
        ensureChannel(context);

        // A null or empty title falls back to the app label; the body is also shown in expanded
        // form through BigTextStyle.
        String safeTitle = title;
        if (safeTitle == null || safeTitle.isEmpty()) {
            safeTitle = getApplicationLabel(context);
        }
        String safeBody = body == null ? "" : body;
        String safeDeepLink = deepLink == null ? "" : deepLink;

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(new Notification.BigTextStyle().bigText(safeBody))
            .setSmallIcon(resolveSmallIcon(context))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setContentIntent(createClickPendingIntent(context, id, safeDeepLink))
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            Log.e(TAG, "NotificationManager is unavailable");
            LocalPushStore.recordEvent(context, "ERROR_NO_NOTIFICATION_MANAGER", id, "");
            return;
        }
        // Notifying with an id that is already shown replaces that notification.
        manager.notify(id, notification);
    }

    static void cancelNotification(Context context, int id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /**
     * Creating a channel that already exists keeps the importance and other settings the user may
     * have changed; only name and description can be updated this way, so later edits to these
     * options do not reach existing installs.
     */
    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Local Push",
            NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    static boolean canScheduleExactAlarms(Context context) {
        // Before Android 12 exact alarms need no special access, so true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    static boolean isCharging(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without subscribing; EXTRA_PLUGGED is non-zero for any power source.
        Intent batteryIntent = context.registerReceiver(
            null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return false;
        }
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged != 0;
    }

    static boolean isPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    static boolean isDeviceIdle(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isDeviceIdleMode();
    }

    private static boolean shouldUseAlarmClock(Context context) {
        String strategy = LocalPushStore.getAlarmStrategy(context);
        if ("alarm_clock".equals(strategy)) {
            return true;
        }
        if ("exact_idle".equals(strategy)) {
            return false;
        }
        // Any stored strategy other than the two named values, such as "auto", defers to the
        // vendor check.
        return isAggressiveBackgroundOem();
    }

    /**
     * Only two of the four vendor families count as aggressive, so the other two get exact idle
     * alarms in auto mode.
     */
    private static boolean isAggressiveBackgroundOem() {
        String manufacturer = normalizedManufacturer();
        return isXiaomiFamily(manufacturer)
            || isHuaweiFamily(manufacturer);
    }

    /**
     * Example: manufacturer "ABC" and brand "Xyz" give "abc xyz"; the space keeps the end of one
     * name and the start of the other from forming a spurious substring.
     */
    private static String normalizedManufacturer() {
        return (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT))
            + " "
            + (Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT));
    }

    /**
     * Matches by substring on the combined string, so a family name in either the manufacturer or
     * the brand counts.
     */
    private static boolean isXiaomiFamily(String manufacturer) {
        return manufacturer.contains("xiaomi")
            || manufacturer.contains("redmi")
            || manufacturer.contains("poco")
            || manufacturer.contains("blackshark");
    }

    private static boolean isHuaweiFamily(String manufacturer) {
        return manufacturer.contains("huawei")
            || manufacturer.contains("honor");
    }

    private static boolean isVivoFamily(String manufacturer) {
        return manufacturer.contains("vivo")
            || manufacturer.contains("iqoo");
    }

    private static boolean isOppoFamily(String manufacturer) {
        return manufacturer.contains("oppo")
            || manufacturer.contains("realme")
            || manufacturer.contains("oneplus");
    }

    /**
     * Launches an explicit component; a component that is missing or cannot be started surfaces as
     * an exception, which tryStartActivity turns into false.
     */
    private static boolean tryStartComponent(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        return tryStartActivity(context, intent);
    }

    /**
     * Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, and getAppContext
     * supplies an application context, so the flag is added on these paths. Any exception, such as
     * ActivityNotFoundException or a SecurityException for a non-exported component, yields false
     * so the caller can try the next screen.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to start settings intent=" + intent, e);
            return false;
        }
    }

    private static boolean openApplicationDetails(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return tryStartActivity(context, intent);
    }

    /**
     * Falls back to the package name when the label is null.
     */
    private static String getApplicationLabel(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (label == null) {
            return context.getPackageName();
        }
        return label.toString();
    }

    private static PendingIntent createAlarmPendingIntent(Context context, int id, String title,
                                                          String body, String deepLink, long triggerAtMillis,
                                                          boolean showInForeground, long expireAtMillis, int flags) {
        Intent intent = new Intent(context, LocalPushReceiver.class);
        // The action embeds the id, so alarms for different ids are distinct PendingIntents even
        // apart from their request codes.
        intent.setAction("com.lorrevel.gem.push.ACTION_SHOW_" + id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every field of the push travels as an extra, so the broadcast carries the whole push,
        // including the trigger and expiry times that resolveExpireAtMillis reads.
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        intent.putExtra(EXTRA_DEEP_LINK, deepLink);
        intent.putExtra(EXTRA_TRIGGER_AT, triggerAtMillis);
        intent.putExtra(EXTRA_SHOW_IN_FOREGROUND, showInForeground);
        intent.putExtra(EXTRA_EXPIRE_AT, expireAtMillis);
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    private static PendingIntent createAlarmShowIntent(Context context, int id) {
        Intent intent = new Intent();
        // Opens the main activity by name; CLEAR_TOP with SINGLE_TOP brings an existing instance
        // forward instead of stacking a new one.
        intent.setClassName(context.getPackageName(), MAIN_ACTIVITY);
        intent.setAction("com.lorrevel.gem.push.ACTION_ALARM_INFO_" + id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
            context,
            id + ALARM_SHOW_REQUEST_CODE_OFFSET,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createClickPendingIntent(Context context, int id, String deepLink) {
        String safeDeepLink = deepLink == null ? "" : deepLink;

        Intent intent = new Intent(context, LocalPushLaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_DEEP_LINK, safeDeepLink);

        if (safeDeepLink.contains("://")) {
            intent.setData(Uri.parse(safeDeepLink));
        }

        return PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int resolveSmallIcon(Context context) {
        // getIdentifier returns 0 when the app has no drawable with that name, and a platform icon
        // is used instead.
        int resId = context.getResources().getIdentifier(
            "ic_local_push",
            "drawable",
            context.getPackageName());
        return resId != 0 ? resId : android.R.drawable.stat_notify_chat;
    }

    /**
     * Reads a static currentActivity field from a class loaded by name; when it holds an activity,
     * that activity's application context refreshes the cache. A missing class or field, a failed
     * cast or a null activity falls back to the cached context, which may be null; the failure is
     * logged only while nothing is cached.
     */
    static Context getAppContext() {
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            java.lang.reflect.Field field = playerClass.getField("currentActivity");
            Activity activity = (Activity) field.get(null);
            if (activity != null) {
                cachedAppContext = activity.getApplicationContext();
                return cachedAppContext;
            }
        } catch (Exception e) {
            if (cachedAppContext == null) {
                Log.e(TAG, "Failed to get Unity activity", e);
            }
        }
        return cachedAppContext;
    }

    /**
     * Returns true only when a process whose name equals the package name is at foreground
     * importance; other processes of the app are not checked. On recent releases
     * getRunningAppProcesses lists only the caller's own processes.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        final String pkg = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && p.processName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    // Closed when an expiry is set and it is not after the trigger time or has already passed.
    static boolean isExpireWindowClosed(long nowMillis, long triggerAtMillis, long expireAtMillis) {
        // Example: trigger 5000 and expire 8000 stay open until now reaches 8000; an expiry of 0
        // never closes the window.
        return expireAtMillis > 0L && (expireAtMillis <= triggerAtMillis
            || nowMillis >= expireAtMillis);
    }
}
