/*
 * Checks app startup under Robolectric. The package's launch intent must resolve to MainActivity,
 * and the activity must place its player view somewhere below the window's content frame. The
 * telephony listener must stay unregistered until the player's agreement is accepted.
 * phoneListenerRegistered reads the shadow TelephonyManager, so the test checks it once before and
 * once after calling acceptAgreement on the set-up activity.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Reads the listener held by the shadow of the application's TelephonyManager; null means no
     * registration has reached it yet.
     */
    private boolean phoneListenerRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony =
                Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephony.getListener() != null;
    }

    @Test
    public void launcherOpensGameAndPhoneListenerWaitsForAgreement() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The game's content is the Unity player (VolumeKeyControl wraps it).
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewParent parent = activity.getUnityPlayer().getParent();
        // Walks up the parent chain because the player may sit inside wrapper views; if content is
        // never reached the loop ends at null and assertSame fails.
        while (parent != null && parent != content) {
            parent = parent.getParent();
        }
        assertSame(content, parent);
        // The check must come before acceptAgreement, since accepting is what registers the
        // listener.
        assertFalse(phoneListenerRegistered());

        activity.getUnityPlayer().acceptAgreement();
        assertTrue(phoneListenerRegistered());
    }
}
