/*
 * Runs each SDK call against the local backend from the TestBackend rule and a freshly started
 * MainActivity. It reuses SdkTest's helpers: mark and waitFor pair a starting point with the named
 * callback the SDK sends after it, idle runs pending work, and waitUntil polls a condition. Setup
 * rebinds Common to this test's application before the activity starts. Tests that swap shared
 * singletons by reflection, such as the analytics adapter or Common's callback list, restore them
 * in finally so later tests start from the same state. Tests that need a signed-in user call login
 * first.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mibelix.game.MainActivity;
import com.mibelix.game.RestartProxyActivity;
import com.selteto.common.Common;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.net.HttpCallback;
import com.welnevia.net.HttpClient;
import com.welnevia.ui.AgreementFragment;
import com.welnevia.ui.AgreementListFragment;
import com.welnevia.ui.BambooDialog;
import com.welnevia.ui.DeleteAccountFragment;
import com.welnevia.ui.WebViewFragment;
import com.welnevia.utils.Storage;

import local.backend.BackendServer;
import local.backend.TestBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's other calls as the game makes them: notifications, storage, language, notch, role,
 * pages, restart, account inherit, the play-time limit and HttpClient's remaining requests.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkMoreTest {
    /**
     * Public and marked as a Rule so JUnit runs the local backend around each test; server is its
     * handle.
     */
    @Rule
    public TestBackend backend = new TestBackend();
    private BackendServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Sdk sdk;

    @Before
    public void launch() throws Exception {
        // Each test is a new process: the common library binds to this test's application.
        Field context = Common.class.getDeclaredField("context");
        context.setAccessible(true);
        // Clearing the singleton's context field by reflection puts Common back to an unbound
        // state before init runs with this test's application.
        context.set(Common.get(), null);
        Common.get().init(RuntimeEnvironment.getApplication());
        server = backend.server;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        sdk = Sdk.getInstance();
    }

    private static int mark() {
        return SdkTest.mark();
    }

    private static void idle() {
        SdkTest.idle();
    }

    private static JSONObject waitFor(int mark, String method) throws Exception {
        return SdkTest.waitFor(mark, method);
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds; the final assertion
        // makes a timeout fail instead of passing silently.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends Fragment> T page(Class<T> type) {
        return SdkTest.page(activity, type);
    }

    /**
     * The agreement is accepted before login, and each step takes a new mark so waitFor only sees
     * the callback that step causes.
     */
    private JSONObject login() throws Exception {
        int mark = mark();
        sdk.acceptAgreement(activity, false);
        waitFor(mark, "acceptAgreementComplete");
        mark = mark();
        sdk.login(activity);
        return waitFor(mark, "loginComplete");
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Set on the application's shadow so the SDK's next notification call sees the grant or the
     * denial.
     */
    private void grantNotifications(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Test
    public void notificationIsScheduledPostedAndCancelled() throws Exception {
        grantNotifications(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // A delay of 2 is in hours: the alarm must be due no sooner than 2 × 3,600,000 ms after
        // the call, and nothing is posted until it fires.
        sdk.showNotification(activity, 7, 2, null, "Build", "The build is over");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 2 * 3600_000L);
        assertNull(shadowOf(notifications()).getNotification(7));
        // Sending the alarm's PendingIntent makes it go off now; idle lets the posted notification
        // appear.
        alarm.operation.send();
        idle();
        Notification posted = shadowOf(notifications()).getNotification(7);
        assertEquals("prop_build_over", posted.getChannelId());
        assertEquals("Build", shadowOf(posted).getContentTitle());

        // A negative delay posts at once, with no alarm.
        sdk.showNotification(activity, 8, -1, null, "Past", "at once");
        idle();
        assertNotNull(shadowOf(notifications()).getNotification(8));
        sdk.showNotification(activity, 9, 1, null, "Later", "never");
        // Cancelling removes both the shown notification 8 and the pending alarm for 9, so no
        // alarm is left queued.
        sdk.cancelNotification(activity, Arrays.asList(8, 9));
        assertNull(shadowOf(notifications()).getNotification(8));
        assertNull(alarms.peekNextScheduledAlarm());
        // The shown 8 had no alarm to cancel; a later alarm for 8 still posts it.
        sdk.showNotification(activity, 8, 1, null, "Again", "an hour on");
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        assertNotNull(shadowOf(notifications()).getNotification(8));

        // With the permission denied, both shows are held back while the SDK asks for it.
        grantNotifications(false);
        sdk.showNotification(activity, 10, -1, null, "Asked", "after the grant");
        sdk.showNotification(activity, 13, -1, null, "Asked", "twice");
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(notifications()).getNotification(10));
        // The code of the latest request, used for both answers below.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Android answers the overlapping second request with an empty result, the first with the grant.
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        // Granted before the second answer; both held notifications, 10 and 13, must then be
        // posted, so the empty first answer must not have dropped either of them.
        grantNotifications(true);
        activity.onRequestPermissionsResult(code,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(shadowOf(notifications()).getNotification(10));
        assertNotNull(shadowOf(notifications()).getNotification(13));
    }

    @Test
    public void notificationTapReachesUnityOpenOrClosed() throws Exception {
        grantNotifications(true);
        sdk.showNotification(activity, 11, -1, null, "Open", "game in front");
        idle();
        int mark = mark();
        // While the activity is alive, the tap's PendingIntent reaches the running game, which
        // reports the id as a string.
        shadowOf(notifications()).getNotification(11).contentIntent.send();
        idle();
        assertEquals("11", waitFor(mark, "callbackNotificationClick").getString("notifyId"));

        sdk.showNotification(activity, 12, -1, null, "Closed", "game closed");
        idle();
        PendingIntent tap = shadowOf(notifications()).getNotification(12).contentIntent;
        // Destroying the activity makes the second tap take the closed-game path.
        controller.pause().stop().destroy();
        // The system hands the tap to the receiver with the application's context.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(tap).getSavedIntent());
        idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        mark = mark();
        // Launching MainActivity with that intent delivers the click callback for 12 once it is
        // set up.
        Robolectric.buildActivity(MainActivity.class, start).setup();
        assertEquals("12", waitFor(mark, "callbackNotificationClick").getString("notifyId"));
    }

    @Test
    public void storageReadsBackFromDeviceOrBackend() throws Exception {
        int mark = mark();
        sdk.setStorage(activity, "level", "12");
        // setStorage both saves to the backend and caches the value under the uid plus the key in
        // the Game_Sdk preferences; the read below comes from that cache, so no get request is
        // made.
        waitUntil(() -> server.requests("/user/storage/set").size() == 1);
        waitUntil(() -> activity.getSharedPreferences("Game_Sdk", 0).contains(sdk.getUid() + "level"));
        sdk.getStorage(activity, "level");
        assertEquals("12", waitFor(mark, "onStorageSuccess").getString("value"));
        assertEquals(0, server.requests("/user/storage/get").size());

        // With the cache cleared, the same key must now come back from the backend.
        activity.getSharedPreferences("Game_Sdk", 0).edit().clear().commit();
        mark = mark();
        sdk.getStorage(activity, "level");
        assertEquals("12", waitFor(mark, "onStorageSuccess").getString("value"));

        // A 500 from the get route must surface as onStorageFailed, carrying the key and the
        // backend's message.
        server.route("/user/storage/get", request -> {
            throw new BackendServer.Fail(500, "storage closed");
        });
        mark = mark();
        sdk.getStorage(activity, "coins");
        JSONObject failed = waitFor(mark, "onStorageFailed");
        assertEquals("coins", failed.getString("key"));
        assertEquals("storage closed", failed.getString("msg"));
    }

    @Test
    public void languageIsStoredAndApplied() {
        // The JVM default locale is put back afterwards, because setting the language may change
        // it for later tests.
        Locale previous = Locale.getDefault();
        try {
            sdk.setLanguage(activity, "en-US");
            assertEquals(Locale.US, Storage.getLanguage(activity));
            assertEquals(Locale.US, activity.getResources().getConfiguration().getLocales().get(0));
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void notchAnswersWithTheDeviceInsets() throws Exception {
        int mark = mark();
        sdk.deviceNotch(activity);
        JSONObject notch = waitFor(mark, "onNotchSuccess");
        // Robolectric's default device has no cutout, so the answer is no notch and a top inset of
        // 0.
        assertFalse(notch.getBoolean("isNotch"));
        assertEquals(0, notch.getInt("top"));
    }

    @Test
    public void roleIsKeptAndReported() throws Exception {
        login();
        RoleInfo role = new RoleInfo();
        role.setServerId("s1");
        role.setRoleId("r1");
        role.setRoleName("Hero");
        role.setRoleLevel("3");
        // The analytics adapter in use keeps the events it is sent.
        List<String> events = new ArrayList<>();
        Field adapter = BambooAnalytics.class.getDeclaredField("advertAdapter");
        adapter.setAccessible(true);
        Object previous = adapter.get(BambooAnalytics.get());
        // The replacement records the event name plus role_id, so the assertion can see what
        // setRoleInfo sent.
        adapter.set(BambooAnalytics.get(), new NoOpAdvertAdapter() {
            @Override
            public void taEvent(String eventName, JSONObject properties) {
                events.add(eventName + " " + properties.optString("role_id"));
            }
        });
        try {
            // With 1 as the third argument, the only event sent is bamboo_role_create, as asserted
            // below.
            sdk.setRoleInfo(activity, role, 1);
        } finally {
            adapter.set(BambooAnalytics.get(), previous);
        }
        // The role is kept on the Sdk right away, but it reaches /role/info asynchronously, hence
        // the wait.
        assertEquals(role, sdk.currentRoleInfo);
        assertEquals(Arrays.asList("bamboo_role_create r1"), events);
        waitUntil(() -> server.requests("/role/info").size() == 1);
        assertEquals("r1", server.requests("/role/info").get(0).param("role_id"));
    }

    @Test
    public void pagesOpenAndTheAccountIsDeleted() throws Exception {
        // Type 0 with a URL opens that URL in a WebViewFragment whose WebView refuses mixed
        // content.
        sdk.openPage(activity, 0, "http://127.0.0.1/notice");
        WebViewFragment web = page(WebViewFragment.class);
        WebView view = web.getView().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/notice", shadowOf(view).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        JSONObject user = login();
        // Type 1 with an empty URL opens the agreement list.
        sdk.openPage(activity, 1, "");
        AgreementListFragment list = page(AgreementListFragment.class);
        list.getView().findViewById(R.id.game_sdk_agreement_tv_privacy_agreement).performClick();
        assertNotNull(page(WebViewFragment.class));
        page(WebViewFragment.class).getView().findViewById(R.id.game_sdk_webview_back).performClick();

        list.getView().findViewById(R.id.bamboo_core_sdk_agreement_delete).performClick();
        int mark = mark();
        // Confirming must erase the logged-in user on the backend, log out and close the delete
        // page.
        page(DeleteAccountFragment.class).getView().findViewById(R.id.bamboo_core_sdk_delete_confirm).performClick();
        waitFor(mark, "logoutComplete");
        assertEquals(user.getString("userId"), server.requests("/user/erase").get(0).param("user_id"));
        assertTrue(server.table("accounts").isEmpty());
        assertNull(page(DeleteAccountFragment.class));

        list.getView().findViewById(R.id.bamboo_core_sdk_agreement_list_quit).performClick();
        assertNull(page(AgreementListFragment.class));

        // A page's toast still waiting when the game's activity goes away goes with the page.
        SPHelper.saveParams(activity, "AcceptAgreement", false);
        sdk.acceptAgreement(activity, true);
        page(AgreementFragment.class).getView().findViewById(R.id.bamboo_core_sdk_agreement_deny).performClick();
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void restartRelaunchesThroughTheProxyAndEndsTheProcess() {
        // onRestart must start RestartProxyActivity, finish this activity and kill the process
        // before it returns, since no idle runs before the checks.
        sdk.onRestart(activity);
        Intent proxy = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartProxyActivity.class.getName(), proxy.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void accountInheritLogsTheInheritedAccountIn() throws Exception {
        login();
        // The account another device hands over, named by its inherit id.
        server.table("inherit").put("INHERIT1", new JSONObject().put("user_id", 90001)
                .put("open_id", "open-90001").put("channel_user_id", "tap-90001"));
        // Set directly so accountInherit uses it; the login that follows switches the Sdk's user,
        // uid and open id to the inherited account.
        sdk.mInheritId = "INHERIT1";
        int mark = mark();
        sdk.accountInherit(activity);
        JSONObject user = waitFor(mark, "loginComplete");
        assertEquals("90001", user.getString("userId"));
        assertEquals("open-90001", sdk.getBambooUserInfo().getOpenId());
        assertEquals(90001, sdk.getUid());

        // An id with no row makes the backend answer 404, which is passed through as the loginFail
        // code.
        sdk.mInheritId = "unknown";
        mark = mark();
        sdk.accountInherit(activity);
        assertEquals(404, waitFor(mark, "loginFail").getInt("code"));
    }

    @Test
    public void playTimeLimitEndsPlayForMinorsOnly() throws Exception {
        // A Monday morning: minors may not play.
        server.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 14, 10, 0, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant(), ZoneId.of("UTC"));
        AtomicInteger exits = new AtomicInteger();
        // The limit checks again at every resume: later tests do not inherit these checks.
        Field field = Common.class.getDeclaredField("callbacks");
        field.setAccessible(true);
        List<?> callbacks = (List<?>) field.get(Common.get());
        List<Object> before = new ArrayList<>(callbacks);
        try {
            // Both calls run, yet only one play-log request is made and nothing exits; exit waits
            // for the dialog's button.
            sdk.channelAdapter.antiAddiction(18, exits::incrementAndGet);
            sdk.channelAdapter.antiAddiction(16, exits::incrementAndGet);
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof BambooDialog);
            assertEquals(1, server.requests("/user/playLog/get").size());
            assertEquals(0, exits.get());
            ((BambooDialog) ShadowDialog.getLatestDialog()).getButton(BambooDialog.BTN_SINGLE).performClick();
            assertEquals(1, exits.get());

            // With the activity destroyed, the same call must still reach the exit callback, this
            // time without a click.
            controller.pause().stop().destroy();
            sdk.channelAdapter.antiAddiction(16, exits::incrementAndGet);
            waitUntil(() -> exits.get() == 2);
        } finally {
            // Removes the resume checks that antiAddiction added to Common's shared list, keeping
            // only the callbacks present before.
            callbacks.retainAll(before);
        }
    }

    @Test
    public void otherRequestsReachTheBackend() throws Exception {
        JSONObject user = login();
        // logMulti takes an explicit URL, a JSON array of log rows and extra params; the one row
        // lands in the backend's logs table under key 1.
        HttpClient.logMulti(server.url() + "/log-data/create-list",
                "[{\"log_level\":\"E\",\"log_message\":\"boom\"}]", new JSONObject().put("app_id", "1002"));
        // The link is sent percent-encoded and checked below in decoded form.
        HttpClient.reportDeepLink("link=game%3A%2F%2Fevent");
        // A one-slot array lets the anonymous callback hand back its result; both branches fill
        // it, so the wait ends on success or failure.
        final String[] home = new String[1];
        HttpClient.checkFeedbackMessage(sdk.getBambooUserInfo().getToken(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                home[0] = result;
            }

            @Override
            public void onFail(int code, String msg) {
                home[0] = msg;
            }
        });
        waitUntil(() -> server.table("logs").size() == 1 && server.requests("/tg/save").size() == 1 && home[0] != null);
        assertEquals("boom", ((JSONObject) server.table("logs").get("1")).getString("log_message"));
        assertEquals("game://event", server.requests("/tg/save").get(0).param("link"));
        // The feedback response must name the logged-in user, which only holds if
        // checkFeedbackMessage succeeded.
        assertEquals(user.getString("userId"), new JSONObject(home[0]).getJSONObject("data").getString("user_id"));
    }
}
