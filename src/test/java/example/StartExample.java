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

    private static void print(String call, Object result) {
        System.out.println("[C#] " + call + " -> " + result);
    }

    /** Lets the main looper run while the backend answers (issue 6). */
    private static void settle() {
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
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print("launch", activity.getClass().getName() + " content " + activity.getUnityPlayer());

        // TapTap licence (issue 9): the game's C# checks the licence first; the game stays behind it.
        java.util.List<String> licence = new java.util.ArrayList<>();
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
        DisplayRefreshRate.request(activity, 30);
        print("DisplayRefreshRate.request(activity, 30)",
                "preferredDisplayModeId=" + activity.getWindow().getAttributes().preferredDisplayModeId);

        // Player: consent lets Unity register its phone-call listener
        activity.getUnityPlayer().acceptAgreement();
        print("BambooUnityPlayer.acceptAgreement()", "done");

        // --- issue 5 [plugins]: local push, GamePulse, web view transitions ---
        LocalPushPlugin.initialize();
        long now = System.currentTimeMillis();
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
        print("LocalPushPlugin.consumeDeepLink()", "\"" + LocalPushPlugin.consumeDeepLink() + "\"");
        print("LocalPushPlugin.consumeDeepLink()", "\"" + LocalPushPlugin.consumeDeepLink() + "\"");
        LocalPushPlugin.cancel(2);
        print("LocalPushPlugin.cancel(2); getScheduledIds()", "\"" + LocalPushPlugin.getScheduledIds() + "\"");
        print("GamePulse.initialize(...)", GamePulse.initialize("game-1", "key", "secret", "endpoints.json",
                "ARM", "Mali-G78", "OpenGL ES 3.2"));
        GamePulse.setUserId("10001");
        GamePulse.setIl2cpp(true);
        GamePulse.markLoadlevel("Battle");
        GamePulse.markLevelFin();
        GamePulse.reportError("exception", "NullReferenceException", "Object reference not set", "at Hero.Update()");
        GamePulse.enqueueError("error", "IndexOutOfRangeException", "Index was outside", "at Bag.Get()");
        print("GamePulse native core received", NativeBridge.getCalls());
        FrameLayout webViewContainer = new FrameLayout(activity);
        activity.addContentView(webViewContainer, new ViewGroup.LayoutParams(-1, -1));
        h0 webView = new h0("WebView", webViewContainer);
        AlphaAnimation show = new AlphaAnimation(0f, 1f);
        show.setDuration(300);
        webView.startTransition(show, true, "show-1");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlphaAnimation hide = new AlphaAnimation(1f, 0f);
        hide.setDuration(300);
        webView.startTransition(hide, false, "hide-1");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        print("UniWebView hide transition: container visible", webViewContainer.getVisibility() == View.VISIBLE);
        // --- end issue 5 ---

        // --- issue 6 [sdk-core]: the SDK calls of the game's C#; the answers reach Unity as messages ---
        com.welnevia.Sdk sdk = com.welnevia.Sdk.getInstance();
        sdk.init(activity);
        sdk.acceptAgreement(activity, true);
        settle();
        print("Sdk.acceptAgreement(activity, true)", "consent page shown, the player accepts");
        activity.findViewById(com.welnevia.R.id.bamboo_core_sdk_agreement_accept).performClick();
        settle();
        print("Sdk.getFunctionStated()", sdk.getFunctionStated());
        sdk.login(activity);
        settle();
        // --- issue 9 [taptap]: the TapTap login's real-name gate; the player names an adult ---
        print("TapTap login shows", org.robolectric.shadows.ShadowDialog.getLatestDialog().getClass().getSimpleName());
        com.welnevia.taptap.auth.RealNameGate.passAsAdult();
        settle();
        // --- end issue 9 ---
        print("Sdk.getUid()", sdk.getUid());
        sdk.getExtend(activity, "account", "");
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
        sdk.showLoading(activity);
        sdk.hideLoading();
        print("Sdk.getDeviceLevel(activity)", sdk.getDeviceLevel(activity));
        sdk.logout(activity, false);
        sdk.exit(activity);
        settle();
        // --- end issue 6 ---

        // --- issue 8 [update]: the channel checks for a newer version, downloads and installs it ---
        local.backend.UpdateRoutes.release(backend, activity.getPackageName(), 2, "1.1.0", "Bug fixes", false,
                new byte[256 * 1024]);
        sdk.invokeChannelFunction(activity, "ACTION_APP_UPDATE");
        settle();
        android.app.Dialog updateDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        print("Sdk.invokeChannelFunction(activity, \"ACTION_APP_UPDATE\")", updateDialog.getClass().getSimpleName());
        updateDialog.findViewById(com.welnevia.R.id.bamboo_core_update_download).performClick();
        settle();
        Intent installer;
        do {
            installer = Shadows.shadowOf(activity).getNextStartedActivity();
        } while (installer != null && !Intent.ACTION_VIEW.equals(installer.getAction()));
        print("update dialog: download", "installer started for " + installer.getData() + " (" + installer.getType() + ")");
        // --- end issue 8 ---

        // Restart last: it ends the process once its posted exit runs, which the example never lets run.
        new RestartPlugin(activity).restartAppImmediately();
        print("RestartPlugin.restartAppImmediately()", "alarm " + Shadows.shadowOf(
                (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        for (String[] message : UnityPlayer.getSentMessages()) {
            System.out.println("[Unity] " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        backend.stop();
    }
}
