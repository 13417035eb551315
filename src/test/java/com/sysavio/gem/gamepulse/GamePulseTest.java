/*
 * Checks that GamePulse hands its calls to the native core, read back as strings from the call log
 * of the NativeBridge test double. With a game activity started, initialize must return 0 once and
 * -1 on a repeat, and it sends init and metadata that include the GPU name. The default
 * uncaught-exception handler it installs reports crashes and OOMs, then passes each throwable to
 * the handler that was in place before. Error, scene and flag calls each add one logged call.
 * Stopping the activity or starting it again flips the background flag.
 */
package com.sysavio.gem.gamepulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mibelix.game.MainActivity;
import com.sysavio.gem.gamepulse.bridge.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePulseTest {

    /**
     * Returns the newest entry of the call log; on an empty log it would throw, so it is only
     * called after a call has been made.
     */
    private static String lastCall() {
        List<String> calls = NativeBridge.getCalls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void initializeThenErrorsCrashesScenesAndBackgroundReachTheCore() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        List<Throwable> chained = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before initialize so that it becomes the previous handler GamePulse chains to;
        // the list collects whatever reaches it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> chained.add(throwable));
        try {
            assertEquals(0, GamePulse.initialize("g1", "k1", "s1", "endpoints.json", "ARM", "Mali-G78", "OpenGL ES 3.2"));
            assertEquals(-1, GamePulse.initialize("g1", "k1", "s1", "endpoints.json", "ARM", "Mali-G78", "OpenGL ES 3.2"));
            String calls = String.join("\n", NativeBridge.getCalls());
            assertTrue(calls, calls.contains("init(g1, k1, s1, endpoints.json)"));
            assertTrue(calls, calls.contains("set_metadata_info(game.taptap.fir, "));
            assertTrue(calls, calls.contains("\"gpuName\":\"Mali-G78\""));

            RuntimeException crash = new IllegalStateException("boom");
            // Calls the handler directly instead of throwing, so the test thread keeps running;
            // the current handler is the one initialize installed.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(lastCall(), lastCall().startsWith("report_error(crash, IllegalStateException, boom, java.lang.IllegalStateException: boom"));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new OutOfMemoryError());
            // An OutOfMemoryError is logged as kind oom with type JavaOOM and an empty message,
            // since it was built without a message.
            assertTrue(lastCall(), lastCall().startsWith("report_error(oom, JavaOOM, , java.lang.OutOfMemoryError"));
            // Both the crash and the OOM must have been passed on to the chained handler after
            // being reported.
            assertEquals(2, chained.size());
            assertEquals(crash, chained.get(0));

            // A null message and a null stack come through as empty fields in the logged call.
            GamePulse.reportError("exception", "NullReferenceException", null, null);
            assertEquals("report_error(exception, NullReferenceException, , )", lastCall());
            GamePulse.enqueueError("error", "IndexOutOfRange", "bad index", "at Foo()");
            assertEquals("enqueue_error(error, IndexOutOfRange, bad index, at Foo())", lastCall());
            GamePulse.noteManagedFatal();
            assertEquals("note_managed_fatal()", lastCall());
            GamePulse.markLoadlevel("Battle");
            assertEquals("mark_loadlevel(Battle)", lastCall());
            GamePulse.markLevelFin();
            assertEquals("mark_level_fin()", lastCall());
            // A null user id is logged as an empty argument.
            GamePulse.setUserId(null);
            assertEquals("set_user_id()", lastCall());
            GamePulse.setIl2cpp(true);
            assertEquals("set_il2cpp(1)", lastCall());

            // Pause then stop puts the app in the background; start alone brings it back to the
            // foreground.
            game.pause().stop();
            assertEquals("set_app_background(true)", lastCall());
            game.start();
            assertEquals("set_app_background(false)", lastCall());
        } finally {
            // Puts back the JVM-wide handler so later tests do not report into GamePulse.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
