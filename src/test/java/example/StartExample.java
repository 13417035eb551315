package example;

import android.content.Context;
import android.content.Intent;

import com.lorrevel.gem.device.DeviceInfo;
import com.lorrevel.gem.device.DisplayRefreshRate;
import com.lorrevel.gem.device.NetworkStatus;
import com.mibelix.game.MainActivity;
import com.sysavio.restartlib.RestartPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print("launch", activity.getClass().getName() + " content " + activity.getUnityPlayer());

        // TapTap licence (issue 9): the game's C# checks the licence first; the game stays behind it.
        java.util.List<String> licence = new java.util.ArrayList<>();
        com.taptap.sdk.license.internal.TapLicenseFragment.check(activity,
                (result, errInfo, throwable, isCache) -> licence.add(result + " (" + errInfo + ")"));
        for (int i = 0; i < 500 && licence.isEmpty(); i++) {
            android.os.SystemClock.sleep(10);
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

        // Restart last: it ends the process once its posted exit runs, which the example never lets run.
        new RestartPlugin(activity).restartAppImmediately();
        print("RestartPlugin.restartAppImmediately()", "alarm " + Shadows.shadowOf(
                (android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        for (String[] message : UnityPlayer.getSentMessages()) {
            System.out.println("[Unity] " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }
}
