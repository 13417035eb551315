/*
 * Exercises the update flow started by Sdk.invokeChannelFunction(activity, "ACTION_APP_UPDATE"): a
 * release published on the TestBackend with UpdateRoutes is offered in AppUpdateDialog, downloaded
 * into the activity's files dir and handed to the installer through a FileProvider content URI.
 * checkForUpdate waits until the backend logs a new /app/upgrade/do request, and until then polls
 * while idling the main looper. A throttled local HttpServer checks that a download paused by the
 * button or by network loss resumes with Range requests, and a reflective switch of
 * AppConfig.isOverseas checks the forced-update notice.
 */
package com.welnevia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.mibelix.game.MainActivity;
import com.selteto.common.AppConfig;
import com.sun.net.httpserver.HttpServer;
import com.welnevia.R;
import com.welnevia.Sdk;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import local.backend.BackendServer;
import local.backend.TestBackend;
import local.backend.UpdateRoutes;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    /**
     * 3*1024*1024 = 3145728 bytes; the "3.00MB / 3.00MB" text and the thirds the throttled server
     * pauses at both follow from this size.
     */
    private static final byte[] APK = new byte[3 * 1024 * 1024];
    @Rule
    public final TestBackend backend = new TestBackend();
    private BackendServer server;
    private MainActivity activity;

    static {
        for (int i = 0; i < APK.length; i++) {
            // Bytes vary with position, so a resumed chunk written at the wrong offset fails the
            // byte-for-byte comparison.
            APK[i] = (byte) (i * 31 + i / 4096);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = backend.server;
        // FileProvider keeps each authority's roots for the process; each test has its own files dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idles before checking, so a condition met by already posted work passes without a sleep;
     * gives up after 1000 rounds of about 10 ms each.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Reads the TextView from whichever dialog ShadowDialog reports as latest.
     */
    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void checkForUpdate() throws InterruptedException {
        // Counting before the call makes the wait end on this call's request rather than one from
        // an earlier step.
        int asked = server.requests("/app/upgrade/do").size();
        Sdk.getInstance().invokeChannelFunction(activity, "ACTION_APP_UPDATE");
        until(() -> server.requests("/app/upgrade/do").size() > asked);
    }

    /**
     * Version code 2 is newer than the installed 1, so the dialog appears; download must end in an
     * ACTION_VIEW intent on the files/1.1.0.apk content URI with the package-archive type and read
     * permission, and the saved file must equal APK.
     */
    @Test
    public void newerVersionIsDownloadedIntoFilesAndInstalledThroughFileProvider() throws Exception {
        UpdateRoutes.release(server, activity.getPackageName(), 2, "1.1.0", "修复问题", false, APK);
        checkForUpdate();
        until(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
        assertEquals("发现新版本 1.1.0", text(R.id.bamboo_core_update_title));

        ShadowDialog.getLatestDialog().findViewById(R.id.bamboo_core_update_download).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://game.taptap.fir.fileprovider/files/1.1.0.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without FLAG_GRANT_READ_URI_PERMISSION the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getFilesDir(), "1.1.0.apk").toPath()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppDownloadDialog);
        // 3145728 bytes / 1048576 gives 3.00 on both sides once the download is complete.
        assertEquals("3.00MB / 3.00MB", text(R.id.bamboo_core_update_speed));
        assertEquals("安装", text(R.id.bamboo_core_update_button));
    }

    /** Serves APK from a Range's start, stopping at each third once until the test lets it go on. */
    private HttpServer throttledApkServer(List<String> ranges, Semaphore goOn) throws Exception {
        // Port 0 lets the OS pick a free port, read back later through getAddress().
        HttpServer apkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        apkServer.createContext("/apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Every non-digit is stripped, so "bytes=1048576-" gives 1048576; with no Range header
            // the body starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Next third boundary after from, with a third of 1048576: from 0 stops at 1048576,
            // from 1048576 at 2097152, from 2097152 at min(3145728, 3145728).
            int stop = Math.min(APK.length, (from / (APK.length / 3) + 1) * (APK.length / 3));
            // The declared length is always the rest from from; 206 marks a partial answer to a
            // Range request.
            exchange.sendResponseHeaders(range == null ? 200 : 206, APK.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK, from, stop - from);
                out.flush();
                if (stop < APK.length) {
                    goOn.acquire();
                    out.write(APK, stop, APK.length - stop);
                }
            } catch (Exception ignored) {
                // the paused download closed the connection
            }
        });
        apkServer.start();
        return apkServer;
    }

    /**
     * Paused by the button after the first third and by onLost after the second; each resume sends
     * a Range request, so the server sees exactly three requests, the first without Range, and the
     * file still equals APK.
     */
    @Test
    public void buttonAndNetworkLossPauseAndResumeFromWhereItStopped() throws Exception {
        List<String> ranges = new CopyOnWriteArrayList<>();
        Semaphore goOn = new Semaphore(0);
        HttpServer apkServer = throttledApkServer(ranges, goOn);
        UpdateRoutes.release(server, activity.getPackageName(), 2, "1.2.0", "", false, APK)
                .put("download_url", "http://127.0.0.1:" + apkServer.getAddress().getPort() + "/apk");
        File apk = new File(activity.getFilesDir(), "1.2.0.apk");
        checkForUpdate();
        until(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.bamboo_core_update_download).performClick();
        Button button = ShadowDialog.getLatestDialog().findViewById(R.id.bamboo_core_update_button);

        // The file grows as bytes are written, so this waits until the first chunk has landed.
        until(() -> apk.length() >= APK.length / 3);
        button.performClick();
        assertEquals("已暂停", text(R.id.bamboo_core_update_stated));
        assertEquals("继续下载", button.getText().toString());
        // Frees the handler still blocked on the abandoned first connection; its write then fails
        // into the ignored catch. With no executor set, HttpServer runs handlers on the thread
        // start() created, so the resume request could not be served while that handler waited.
        goOn.release();
        button.performClick();
        assertEquals("暂停下载", button.getText().toString());

        // APK.length / 3 * 2 = 2097152, the second pause point.
        until(() -> apk.length() >= APK.length / 3 * 2);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // onLost on every registered callback acts as the network dropping; the button text then
        // shows the download as paused.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        assertEquals("继续下载", button.getText().toString());
        // Again frees the handler held on the connection that onLost left behind, before
        // onAvailable starts the last request.
        goOn.release();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The server thread adds to ranges while the test thread reads it, hence the
        // CopyOnWriteArrayList.
        apkServer.stop(0);
        assertEquals(3, ranges.size());
        assertNull(ranges.get(0));
        assertTrue(ranges.get(1).startsWith("bytes=") && ranges.get(2).startsWith("bytes="));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    /**
     * An equal version code gives no dialog, and the request carries the installed app_version and
     * version_id; with AppConfig.isOverseas forced true by reflection, a forced release shows only
     * AppUpdateSimpleDialog, exactly one dialog in total.
     */
    @Test
    public void noNewerVersionShowsNothingAndOverseasForcedUpdateShowsNotice() throws Exception {
        // The installed version is the manifest's (versionCode 1, versionName 1.0.0).
        UpdateRoutes.release(server, activity.getPackageName(), 1, "1.0.0", "", true, APK);
        checkForUpdate();
        assertNull(ShadowDialog.getLatestDialog());
        BackendServer.Request check = server.requests("/app/upgrade/do").get(0);
        assertEquals("1.0.0", check.param("app_version"));
        assertEquals("1", check.param("version_id"));

        Field overseas = AppConfig.class.getDeclaredField("isOverseas");
        overseas.setAccessible(true);
        overseas.set(AppConfig.getInstance(), true);
        try {
            UpdateRoutes.release(server, activity.getPackageName(), 3, "2.0", "", true, APK);
            checkForUpdate();
            until(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateSimpleDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            // Reset in finally so a failing assertion does not leave isOverseas true on the
            // AppConfig.getInstance() object.
            overseas.set(AppConfig.getInstance(), false);
        }
    }
}
