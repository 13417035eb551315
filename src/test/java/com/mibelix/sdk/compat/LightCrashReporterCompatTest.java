/*
 * Drives the native crash reporter end to end. A child JVM loads the native library, installs the
 * handler with a marker file path and aborts itself. This test then checks that the compat layer
 * reports that crash only after privacy agreement. It first clears NativeCrashReporter's static
 * initConfig and initStarted by reflection so that onPrivacyAgreed fails before init, then calls
 * init with a result collector and onPrivacyAgreed in that order. The report arrives as one map of
 * string values, and the marker file is gone once it has been reported.
 */
package com.mibelix.sdk.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mibelix.nativecrash.NativeCrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LightCrashReporterCompatTest {

    /** A game process that installs the native handler and then aborts, as a native crash does. */
    public static class CrashingProcess {
        /**
         * Runs in its own process so the abort ends only the child; args[0] is the marker path
         * passed to nativeInstall, and the printed installed= line is how the parent learns the
         * result.
         */
        public static void main(String[] args) throws Exception {
            System.loadLibrary("light_crash_reporter");
            Method install = NativeCrashReporter.class.getDeclaredMethod("nativeInstall", String.class);
            install.setAccessible(true);
            System.out.println("installed=" + install.invoke(NativeCrashReporter.INSTANCE, args[0]));
            // Sends SIGABRT to its own pid through the kill command, so the signal arrives from
            // outside Java code; the sleep keeps main alive until the signal ends the process.
            new ProcessBuilder("kill", "-ABRT", String.valueOf(ProcessHandle.current().pid())).start().waitFor();
            Thread.sleep(10000);
        }
    }

    @Test
    public void crashMarkerIsReportedOnNextLaunchOnceTheNativeHandlerIsInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The application start (BambooAnalytics, Advert, NativeCrashTaReporter) has registered the
        // reporter already; this test starts from a process where nothing has.
        for (String name : new String[]{"initConfig", "initStarted"}) {
            Field field = NativeCrashReporter.class.getDeclaredField(name);
            field.setAccessible(true);
            // initStarted gets false and initConfig gets null, putting the reporter back in its
            // never-initialized state.
            field.set(null, name.equals("initStarted") ? false : null);
        }
        // Without init, agreement fails and the compat layer keeps the reason as its last error.
        assertFalse(LightCrashReporterCompat.onPrivacyAgreed());
        assertEquals("NativeCrashReporter.onPrivacyAgreed returned false", LightCrashReporterCompat.getLastError());

        File marker = new File(context.getFilesDir(), "light_crash_reporter_marker.txt");
        // Starts the child with this JVM's java binary, library path and class path, so it finds
        // both the native library and CrashingProcess.
        Process crashed = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"),
                CrashingProcess.class.getName(), marker.getAbsolutePath())
                .redirectErrorStream(true).start();
        assertTrue(crashed.waitFor(60, TimeUnit.SECONDS));
        String output = new String(crashed.getInputStream().readAllBytes());
        assertTrue(output, output.contains("installed=true"));
        // A process ended by a signal exits with 128 plus the signal number; SIGABRT is 6, so 134
        // shows the abort ended the child rather than a normal exit.
        assertEquals(128 + 6, crashed.exitValue());
        assertTrue(marker.exists());

        List<Map<?, ?>> results = new ArrayList<>();
        // init alone reports nothing and leaves the marker in place, so the report waits for
        // agreement.
        assertTrue(LightCrashReporterCompat.init(context, results::add));
        assertTrue(results.isEmpty());
        assertTrue(marker.exists());

        assertTrue(LightCrashReporterCompat.onPrivacyAgreed());
        assertEquals("", LightCrashReporterCompat.getLastError());
        assertEquals(1, results.size());
        Map<?, ?> report = results.get(0);
        assertEquals(report.toString(), "true", report.get("has_crash"));
        assertEquals("SIGABRT", report.get("signal_name"));
        assertEquals("6", report.get("signal"));
        assertEquals("native_signal", report.get("crash_type"));
        assertEquals("true", report.get("native_installed"));
        assertEquals("allowed", report.get("report_limit_reason"));
        // Reporting removes the marker file.
        assertFalse(marker.exists());
    }
}
