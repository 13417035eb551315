package com.lorrevel.gem.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.KeyEvent;

import com.mibelix.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolumeKeyControlTest {

    @Test
    public void volumeKeyInTheGameIsConsumedOnTheMusicStream() {
        // The adjustment itself goes to the system audio service, which Robolectric does not model.
        // MainApplication installs it once per process; each test has a new application.
        ReflectionHelpers.setStaticField(VolumeKeyControl.class, "installed", false);
        VolumeKeyControl.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The window hands a key to the view that has focus, as ViewRootImpl does before the IME.
        boolean consumed = activity.getWindow().getDecorView().dispatchKeyEventPreIme(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        assertTrue(consumed);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }
}
