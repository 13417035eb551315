/*
 * Checks that TapLicenseFragment's license check reports LICENSE_FAILED both when it first asks
 * and when it asks again. With a client package installed through the package-manager shadow, the
 * check adds a tagged fragment. It asks again on the first resume but not on the second. It also
 * asks again on the received-license broadcast, even after the client has been removed.
 */
package com.taptap.sdk.license.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.mibelix.game.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TapLicenseTest {

    /**
     * Results in the order the check's callback delivers them; awaitResults polls this list.
     */
    private final List<LicenseResult> results = new ArrayList<>();

    private void awaitResults(int count) throws InterruptedException {
        // Polls up to 500 times, 10 ms each (about five seconds), idling the main looper so posted
        // callbacks run, until count results are in.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra wait and idle would catch a result beyond count, so the exact-size assertion
        // also rules out a duplicate answer.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, results.size());
    }

    @Test
    public void checkIsRefusedAndReCheckedOnResumeAndOnReceive() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PackageInfo client = new PackageInfo();
        client.packageName = TapLicenseFragment.CN_CLIENT;
        shadowOf(activity.getPackageManager()).installPackage(client);

        TapLicenseFragment.check(activity, (result, errInfo, throwable, isCache) -> results.add(result));
        awaitResults(1);
        assertNotNull(activity.getFragmentManager().findFragmentByTag(TapLicenseFragment.TAG));

        // Back from TapTap: the installed client's service is asked again, once.
        controller.pause().resume();
        awaitResults(2);
        // A second resume must not ask again, so the count stays at 2.
        controller.pause().resume();
        awaitResults(2);

        // The receive path asks even when the client is gone.
        shadowOf(activity.getPackageManager()).removePackage(TapLicenseFragment.CN_CLIENT);
        activity.sendBroadcast(new Intent(TapLicenseFragment.ACTION_LICENSE_RECEIVED));
        awaitResults(3);
        for (LicenseResult result : results) {
            assertEquals(LicenseResult.LICENSE_FAILED, result);
        }
    }
}
