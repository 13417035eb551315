/*
 * Runs one long session in a single test method: it starts a local BackendServer on 18080 plus
 * HTTPS on 443, launches MainActivity from the package's launch intent, then calls plug-in and Sdk
 * entry points in the order the game would, answering dialogs by clicking their views. After each
 * step that posts work or waits on the backend, settle idles the main looper for about half a
 * second, and print writes each call with its result. At the end it prints the tracked analytics
 * and attribution events, the backend requests and every Unity message, then stops the backend.
 */
package example;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.dralanix.uniwebview.internal.obfuscated.h0;

import com.lorrevel.gem.device.DeviceInfo;
import com.lorrevel.gem.device.DisplayRefreshRate;
import com.lorrevel.gem.device.NetworkStatus;
import com.lorrevel.gem.push.LocalPushLaunchActivity;
import com.lorrevel.gem.push.LocalPushPlugin;
import com.mibelix.game.MainActivity;
import com.sysavio.gem.gamepulse.GamePulse;
import com.sysavio.gem.gamepulse.bridge.NativeBridge;
import com.sysavio.restartlib.RestartPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the program as the game runs it: Android launches MainActivity, then the calls that the
 * game's C# makes through JNI, printing what comes back and every message sent to Unity. Run it with
 * the README's start command; it is not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * The [C#] prefix makes each output line read as the call the game made and what came back.
     */
    private static void print(String call, Object result) {
        System.out.println("[C#] " + call + " -> " + result);
    }

    /** Lets the main looper run while the backend answers. */
    private static void settle() {
        // 50 rounds of idle plus a 10 ms sleep, about 0.5 s; unlike a condition wait it never
        // fails, and an interrupt just ends it early.
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void start() throws Exception {
        // The SDK's backend stand-in, where app_config.json points the backend URLs.
        local.backend.BackendServer backend = local.backend.BackendServer.start(18080);
        // The attribution hosts (jdk.net.hosts.file) reach it over TLS on 443.
        backend.startHttps(443, System.getProperty("javax.net.ssl.keyStore"),
                System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the MAIN/LAUNCHER intent Android uses for a home-screen
        // start, so MainActivity receives that same intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print("launch", activity.getClass().getName() + " content " + activity.getUnityPlayer());

        // TapTap licence: the game's C# checks the licence first; the game stays behind it.
        java.util.List<String> licence = new java.util.ArrayList<>();
        // The loop below waits up to 500 rounds of 10 ms for the callback, idling the main looper
        // each round; if no answer arrives the printed list is empty.
        com.taptap.sdk.license.internal.TapLicenseFragment.check(activity,
                (result, errInfo, throwable, isCache) -> licence.add(result + " (" + errInfo + ")"));
        for (int i = 0; i < 500 && licence.isEmpty(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        print("TapLicenseFragment.check(activity, callback)", licence);

        // Plug-ins (com.lorrevel.gem, com.sysavio)
        print("DeviceInfo.getSoCModel()", DeviceInfo.getSoCModel());
        print("NetworkStatus.getType(activity)", NetworkStatus.getType(activity));
        print("NetworkStatus.getWifiLevel(activity)", NetworkStatus.getWifiLevel(activity));
        // Requests 30 Hz; the print shows which display mode id the window attributes now ask for.
        DisplayRefreshRate.request(activity, 30);
        print("DisplayRefreshRate.request(activity, 30)",
                "preferredDisplayModeId=" + activity.getWindow().getAttributes().preferredDisplayModeId);

        // Player: consent lets Unity register its phone-call listener
        activity.getUnityPlayer().acceptAgreement();
        print("BambooUnityPlayer.acceptAgreement()", "done");

        // --- local push, GamePulse, web view transitions ---
        LocalPushPlugin.initialize();
        long now = System.currentTimeMillis();
        // Notification 1 is due a second in the past and 2 an hour ahead (3_600_000 ms); the
        // notification lookup below relies on 1 having been posted.
        LocalPushPlugin.schedule(1, "Energy", "Your energy is full", "game://energy", now - 1000, true, 0);
        LocalPushPlugin.schedule(2, "Raid", "The raid starts", "game://raid", now + 3_600_000, false, 0);
        print("LocalPushPlugin.getScheduledIds()", LocalPushPlugin.getScheduledIds());
        print("LocalPushPlugin.getAlarmStrategy()", LocalPushPlugin.getAlarmStrategy());
        print("LocalPushPlugin.canScheduleExactAlarms()", LocalPushPlugin.canScheduleExactAlarms());
        print("LocalPushPlugin.getDiagnosticsJson()", LocalPushPlugin.getDiagnosticsJson());
        // The player taps notification 1: Android starts its content intent.
        Robolectric.buildActivity(LocalPushLaunchActivity.class, Shadows.shadowOf(Shadows.shadowOf(
                activity.getSystemService(NotificationManager.class)).getNotification(1).contentIntent)
                .getSavedIntent()).create();
        // Called twice: the second print shows what is left once the deep link from the tap has
        // been consumed.
        print("LocalPushPlugin.consumeDeepLink()", "\"" + LocalPushPlugin.consumeDeepLink() + "\"");
        print("LocalPushPlugin.consumeDeepLink()", "\"" + LocalPushPlugin.consumeDeepLink() + "\"");
        LocalPushPlugin.cancel(2);
        // Shows the scheduled ids that remain after cancel(2).
        print("LocalPushPlugin.cancel(2); getScheduledIds()", "\"" + LocalPushPlugin.getScheduledIds() + "\"");
        print("GamePulse.initialize(...)", GamePulse.initialize("game-1", "key", "secret", "endpoints.json",
                "ARM", "Mali-G78", "OpenGL ES 3.2"));
        // After initialize, the user id, level marks and both error calls are made, and
        // NativeBridge.getCalls() prints what reached the native side.
        GamePulse.setUserId("10001");
        GamePulse.setIl2cpp(true);
        GamePulse.markLoadlevel("Battle");
        GamePulse.markLevelFin();
        GamePulse.reportError("exception", "NullReferenceException", "Object reference not set", "at Hero.Update()");
        GamePulse.enqueueError("error", "IndexOutOfRangeException", "Index was outside", "at Bag.Get()");
        print("GamePulse native core received", NativeBridge.getCalls());
        FrameLayout webViewContainer = new FrameLayout(activity);
        // -1 is MATCH_PARENT for width and height.
        activity.addContentView(webViewContainer, new ViewGroup.LayoutParams(-1, -1));
        h0 webView = new h0("WebView", webViewContainer);
        AlphaAnimation show = new AlphaAnimation(0f, 1f);
        show.setDuration(300);
        webView.startTransition(show, true, "show-1");
        // One second of main-looper time lets the 300 ms animation finish before the hide starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlphaAnimation hide = new AlphaAnimation(1f, 0f);
        hide.setDuration(300);
        webView.startTransition(hide, false, "hide-1");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Prints whether the container is still VISIBLE after the hide animation has run out.
        print("UniWebView hide transition: container visible", webViewContainer.getVisibility() == View.VISIBLE);

        // --- the SDK calls of the game's C#; the answers reach Unity as messages ---
        com.welnevia.Sdk sdk = com.welnevia.Sdk.getInstance();
        // An ad network recorded a click on this device's OAID before the install.
        new com.welnevia.advert.OAIDHelper(app, oaid -> backend.table("ad_clicks").put(oaid,
                new org.json.JSONObject(java.util.Map.of("click_id", 7, "source_channel", "ad_oe"))));
        // init comes before acceptAgreement; the consent page stays up until its accept view is
        // clicked in the next step.
        sdk.init(activity);
        sdk.acceptAgreement(activity, true);
        settle();
        print("Sdk.acceptAgreement(activity, true)", "consent page shown, the player accepts");
        // The accept view is found on the activity itself; settle lets the consent handling finish
        // before getFunctionStated is read.
        activity.findViewById(com.welnevia.R.id.bamboo_core_sdk_agreement_accept).performClick();
        settle();
        print("Sdk.getFunctionStated()", sdk.getFunctionStated());
        sdk.login(activity);
        settle();
        // --- the TapTap login's real-name gate; the player names an adult ---
        print("TapTap login shows", org.robolectric.shadows.ShadowDialog.getLatestDialog().getClass().getSimpleName());
        // Fills the dialog only if it is the latest one, showing and with an empty name field, so
        // it does nothing when login went another way.
        com.welnevia.taptap.auth.RealNameGate.passAsAdult();
        settle();
        print("Sdk.getUid()", sdk.getUid());
        sdk.getExtend(activity, "account", "");
        // Order and role are plain models; money is a string, and the same role is reused by
        // setRoleInfo later.
        com.selteto.common.model.OrderInfo order = new com.selteto.common.model.OrderInfo();
        order.setCpOrderId("cp-1001");
        order.setItemId("gem_60");
        order.setItemName("60 gems");
        order.setMoney("600");
        com.selteto.common.model.RoleInfo role = new com.selteto.common.model.RoleInfo();
        role.setServerId("1");
        role.setRoleId("r-1");
        role.setRoleName("Hero");
        sdk.pay(activity, order, role);
        settle();
        // The listener prints either the JSON result or the error code and message; settle gives
        // the backend time to answer.
        sdk.orderQuery("cp-1001", new com.welnevia.listener.WelneViaListener<com.selteto.common.helper.JSONHelper>() {
            @Override
            public void onComplete(com.selteto.common.helper.JSONHelper data) {
                print("Sdk.orderQuery(\"cp-1001\", listener)", data);
            }

            @Override
            public void onError(int code, String msg) {
                print("Sdk.orderQuery(\"cp-1001\", listener)", code + " " + msg);
            }
        });
        settle();
        // --- the device registered for remote push at consent; a push is tapped ---
        push.service.PushManager.receive(app, 501, "Raid", "The raid starts", "{\"page\":\"raid\"}");
        android.app.Notification push = Shadows.shadowOf((android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(501);
        Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(push.contentIntent).getSavedIntent()).setup();
        settle();
        // Counts the push-token and device-launch reports the backend has received so far.
        for (String path : new String[]{"/pushToken/set", "/ta/device/launch"}) {
            print("backend " + path, backend.requests(path).size() + " request(s)");
        }
        sdk.showLoading(activity);
        sdk.hideLoading();
        print("Sdk.getDeviceLevel(activity)", sdk.getDeviceLevel(activity));
        sdk.logout(activity, false);
        sdk.exit(activity);
        settle();

        // --- the channel checks for a newer version, downloads and installs it ---
        local.backend.UpdateRoutes.release(backend, activity.getPackageName(), 2, "1.1.0", "Bug fixes", false,
                new byte[256 * 1024]);
        // A 256 KiB release with version code 2 makes the check offer an update; clicking its
        // download view starts the download and then the installer.
        sdk.invokeChannelFunction(activity, "ACTION_APP_UPDATE");
        settle();
        android.app.Dialog updateDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        print("Sdk.invokeChannelFunction(activity, \"ACTION_APP_UPDATE\")", updateDialog.getClass().getSimpleName());
        updateDialog.findViewById(com.welnevia.R.id.bamboo_core_update_download).performClick();
        settle();
        Intent installer;
        // Started activities form a queue; earlier ones are drained until an ACTION_VIEW intent
        // appears or the queue is empty.
        do {
            installer = Shadows.shadowOf(activity).getNextStartedActivity();
        } while (installer != null && !Intent.ACTION_VIEW.equals(installer.getAction()));
        print("update dialog: download", "installer started for " + installer.getData() + " (" + installer.getType() + ")");

        // --- the game's analytics calls reach ThinkingData (stand-in) and the modules ---
        com.welnevia.AdvertInterface analytics = com.welnevia.BambooAnalytics.get().getAdvertAdapter();
        // The role-enter event goes through the channel adapter, while taUserAdd and taEvent go
        // through BambooAnalytics; the ThinkingAnalyticsSDK instance for the configured TA app id
        // then lists what it tracked.
        sdk.channelAdapter.sendEvent("bamboo_role_enter", new com.selteto.common.helper.JSONHelper()
                .put("role_id", "r-1").put("server_id", "1").put("role_level", "12"));
        com.welnevia.BambooAnalytics.get().taUserAdd(new org.json.JSONObject().put("gems", 60));
        com.welnevia.BambooAnalytics.get().taEvent("af_tutorial_completion", new org.json.JSONObject().put("step", 5));
        print("AdvertInterface.invokeFunction(getSuperProperties)",
                analytics.invokeFunction("{\"action\":\"getSuperProperties\"}"));
        print("AdvertInterface.formatRegionTime(now)", analytics.formatRegionTime(String.valueOf(System.currentTimeMillis())));
        print("AdvertInterface.getBBPresetProperties().device_model", analytics.getBBPresetProperties().device_model);
        cn.thinkingdata.analytics.ThinkingAnalyticsSDK ta = cn.thinkingdata.analytics.ThinkingAnalyticsSDK
                .instanceFor(com.selteto.common.AppConfig.getInstance().getTaAppId());
        for (org.json.JSONObject event : ta.getTrackedEvents()) {
            System.out.println("[TA] " + event.getString("#event_name") + " " + event.getJSONObject("properties"));
        }
        System.out.println("[TA] user " + ta.getUserProperties());
        // --- notifications, storage, language, notch, role, pages, inherit, play time ---
        sdk.login(activity);
        settle();
        sdk.showNotification(activity, 1001, 2, null, "Build", "The build is over");
        // The printed name is the first permission showNotification requested; the grant and
        // onRequestPermissionsResult below answer that request.
        print("Sdk.showNotification(activity, 1001, 2, ...)", "asks " + Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The player grants it; Android hands the result to the activity.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // 0 is PERMISSION_GRANTED; the request code is read from the last request so the activity
        // can match its answer.
        activity.onRequestPermissionsResult(Shadows.shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms = Shadows.shadowOf(
                activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms();
        // The newest scheduled alarm is taken as the one for notification 1001; sending its
        // PendingIntent runs what the alarm would and posts the notification.
        android.app.PendingIntent alarm = alarms.get(alarms.size() - 1).operation;
        print("notification 1001 alarm", new java.util.Date(alarms.get(alarms.size() - 1).triggerAtTime));
        alarm.send();
        settle();
        android.app.Notification posted = Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1001);
        print("alarm fired: notification 1001", Shadows.shadowOf(posted).getContentTitle() + " on channel " + posted.getChannelId());
        // The content intent's saved intent is sent as a broadcast, standing in for the tap on the
        // notification.
        app.sendBroadcast(Shadows.shadowOf(posted.contentIntent).getSavedIntent());
        settle();
        sdk.cancelNotification(activity, java.util.Collections.singletonList(1001));
        // Write and read are each followed by settle, so the read runs after the write has been
        // handled.
        sdk.setStorage(activity, "level", "12");
        settle();
        sdk.getStorage(activity, "level");
        settle();
        sdk.setLanguage(activity, "en-US");
        print("Sdk.setLanguage(activity, \"en-US\")", activity.getResources().getConfiguration().getLocales());
        sdk.deviceNotch(activity);
        settle();
        sdk.setRoleInfo(activity, role, 1);
        settle();
        print("Sdk.setRoleInfo(activity, role, 1): backend roles", backend.table("roles").values());
        // The token comes from the user logged in at the top of this section.
        com.welnevia.net.HttpClient.checkFeedbackMessage(sdk.getBambooUserInfo().getToken(), new com.selteto.common.net.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                print("HttpClient.checkFeedbackMessage(token, callback)", result);
            }

            @Override
            public void onFail(int code, String msg) {
                print("HttpClient.checkFeedbackMessage(token, callback)", code + " " + msg);
            }
        });
        settle();
        // The first account in the backend's accounts table provides the inherit_id that
        // accountInherit reads.
        sdk.mInheritId = ((org.json.JSONObject) backend.table("accounts").values().iterator().next()).getString("inherit_id");
        sdk.accountInherit(activity);
        settle();
        // Age 16 is passed to the play-time rules; only if a BambooDialog is showing afterwards is
        // its single button clicked, otherwise "no dialog" is printed.
        sdk.channelAdapter.antiAddiction(16, () -> print("AntiAddictionCallback.onExit()", "the game ends play"));
        settle();
        android.app.Dialog limit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        print("ChannelInterface.antiAddiction(16, callback)", limit instanceof com.welnevia.ui.BambooDialog && limit.isShowing()
                ? "play-time dialog shown, the player taps its button" : "no dialog");
        if (limit instanceof com.welnevia.ui.BambooDialog && limit.isShowing()) {
            ((com.welnevia.ui.BambooDialog) limit).getButton(com.welnevia.ui.BambooDialog.BTN_SINGLE).performClick();
        }
        // Page 1 opens the agreement list; delete and then its confirm remove the account, and the
        // printed size shows how many accounts remain.
        sdk.openPage(activity, 1, "");
        settle();
        print("Sdk.openPage(activity, 1, \"\")", "agreement list; the player deletes the account");
        activity.findViewById(com.welnevia.R.id.bamboo_core_sdk_agreement_delete).performClick();
        settle();
        activity.findViewById(com.welnevia.R.id.bamboo_core_sdk_delete_confirm).performClick();
        settle();
        print("backend accounts after the deletion", backend.table("accounts").size());
        activity.findViewById(com.welnevia.R.id.bamboo_core_sdk_agreement_list_quit).performClick();
        settle();
        // The print shows the class of the started activity and whether ShadowProcess recorded
        // this pid as killed.
        sdk.onRestart(activity);
        print("Sdk.onRestart(activity)", "starts " + Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName()
                + ", process killed " + org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));

        // --- the attribution modules that app_config.json switches on ---
        com.welnevia.BambooAnalytics.get().taEvent("bamboo_pay_success", new org.json.JSONObject()
                .put("cp_order_id", "cp-1002").put("order_id", "o-1002").put("money", 600).put("currency", "CNY").put("item_id", "gem_60"));
        settle();
        print("BambooAnalytics.taEvent(\"bamboo_pay_success\", cp-1002 600)", "the game's purchase report");
        // Prints the OAID of each activation request; the OAIDHelper callback earlier stored an ad
        // click under the device's OAID in ad_clicks.
        for (local.backend.BackendServer.Request request : backend.requests("/oceanengine/attribution")) {
            print("backend activation /oceanengine/attribution", "oaid " + request.param("oaid"));
        }
        print("AppConfig.getFirstChannel()", com.selteto.common.AppConfig.getInstance().getFirstChannel());
        // Each attribution library keeps its tracked events in a list; Adjust revenue is printed
        // only when a currency was set.
        for (com.adjust.sdk.AdjustEvent event : com.adjust.sdk.Adjust.trackedEvents) {
            System.out.println("[Adjust] " + event.eventToken + (event.currency == null ? "" : " " + event.revenue + " " + event.currency));
        }
        for (Object[] event : com.appsflyer.AppsFlyerLib.getInstance().loggedEvents) {
            System.out.println("[AppsFlyer] " + event[0] + " " + event[1]);
        }
        for (local.backend.BackendServer.Request request : backend.requests("/analytics/event/report")) {
            print("backend /analytics/event/report", request.param("event_name") + " " + request.param("amount"));
        }
        for (Object event : com.reyun.solar.engine.SolarEngineManager.getInstance().trackedEvents) {
            System.out.println("[SolarEngine] " + event.getClass().getSimpleName());
        }

        // Restart last: it ends the process once its posted exit runs, which the example never lets run.
        new RestartPlugin(activity).restartAppImmediately();
        // peekNextScheduledAlarm shows the alarm the restart scheduled without removing it.
        print("RestartPlugin.restartAppImmediately()", "alarm " + Shadows.shadowOf(
                (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // message[0] is the target object, [1] the method and [2] the parameter string; every
        // message of the run is printed in the order it was sent.
        for (String[] message : UnityPlayer.getSentMessages()) {
            System.out.println("[Unity] " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        // Closes the 18080 and 443 listeners opened at the start.
        backend.stop();
    }
}
