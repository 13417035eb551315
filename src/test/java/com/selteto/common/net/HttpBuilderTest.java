/*
 * Checks the HttpBuilder family against a local TestBackend rule. BambooHttp, ZhuziHttp and
 * SignedHttp builders take a path, a query string and args, get a callback through doPost and are
 * sent by callHttp. Outcome records the code, text and calling thread of whichever callback fires
 * and releases a latch. After callHttp(false) the tests read the fields at once, so that call
 * returns only after the callback. The tests cover reply mapping, failure before sending when
 * offline, delivery on the main looper, which hosts get signature headers, and the single
 * network-error report a logged request makes.
 */
package com.selteto.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import com.selteto.common.model.DeviceInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import local.backend.BackendServer;
import local.backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class HttpBuilderTest {
    @Rule
    public TestBackend backend = new TestBackend();

    /** One callback's outcome: code 0 and the body on success, else the code and message. */
    static class Outcome implements HttpCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays -1 until a callback fires, so an unanswered outcome fails any code check.
         */
        volatile int code = -1;
        volatile String text;
        volatile Thread thread;

        @Override
        public void onSuccess(String result) {
            // Success is recorded as code 0 with the body as text, sharing the failure path.
            onFail(0, result);
        }

        @Override
        public void onFail(int code, String msg) {
            this.code = code;
            text = msg;
            thread = Thread.currentThread();
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            // Bounded at 20 seconds, so a missing callback fails the assert instead of hanging the
            // test.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void backendAnswersReachTheCallback() throws Exception {
        Outcome created = new Outcome();
        BambooHttp.createBuilder("/order/create", "app_id=1002&user_id=7").putArgs("cp_order_id", "cp-1")
                .doPost(created).callHttp(false);
        assertEquals(0, created.code);
        assertEquals("cp-1", new JSONObject(created.text).getJSONObject("data").getString("cp_order_id"));

        Outcome missing = new Outcome();
        // The backend's not-found answer arrives as code 404 with its message as text.
        ZhuziHttp.createBuilder("/order/query", "app_id=1002").putArgs("order_id", "none").doPost(missing).callHttp(false);
        assertEquals(404, missing.code);
        assertEquals("order not found", missing.text);

        backend.server.route("/plain", request -> new BackendServer.Reply(200, "text/plain", "plain".getBytes(StandardCharsets.UTF_8)));
        Outcome plain = new Outcome();
        BambooHttp.createBuilder("/plain", "").doPost(plain).callHttp(false);
        // A 200 reply in plain text, not JSON, fails with 4003.
        assertEquals(4003, plain.code);
    }

    @Test
    public void offlineFailsAtOnceWith4002() {
        ConnectivityManager manager = (ConnectivityManager) Common.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, callHttp fails with 4002 before sending, which is why the
        // backend logs no request; the real network info is restored in finally.
        shadowOf(manager).setActiveNetworkInfo(null);
        Outcome outcome = new Outcome();
        try {
            BambooHttp.createBuilder("/order/query", "").doPost(outcome).callHttp();
        } finally {
            shadowOf(manager).setActiveNetworkInfo(online);
        }
        assertEquals(4002, outcome.code);
        assertTrue(backend.server.requests("/order/query").isEmpty());
    }

    @Test
    public void mainThreadCallbackAnswersOnTheMainThread() throws Exception {
        Outcome outcome = new Outcome();
        BambooHttp.createBuilder("/user/storage/get", "device_id=d1").putArgs("key", "k")
                .doPost(new HttpBuilder.MainThreadHttpCallback(outcome)).callHttp();
        // Polls up to 400 times at 25 ms (about 10 seconds), idling the main looper each round so
        // the callback posted there can run.
        for (int i = 0; i < 400 && outcome.done.getCount() > 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, outcome.code);
        assertSame(Looper.getMainLooper().getThread(), outcome.thread);
    }

    /** The gateway host reaches the stand-in through an HTTP proxy setting, as a hosts file would. */
    @Test
    public void signedHttpSignsGatewayHostsOnly() throws Exception {
        DeviceInfo.setDeviceIds("device-1", "distinct-1");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", backend.server.url().replaceAll(".*:", ""));
        try {
            SignedHttp.createBuilder("http://gw.sdk-vendor.example", "/user/storage/get", "key=k")
                    .doPost(new Outcome()).callHttp(false);
        } finally {
            // The proxy settings are cleared before the second request, so it goes straight to the
            // backend URL.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        SignedHttp.createBuilder(backend.server.url(), "/user/storage/set", "key=k&value=v").doPost(new Outcome()).callHttp(false);

        // Only the request to the gateway host carries the device id, the platform and a
        // 124-character signature header; the one to the backend's own host has no signature.
        BackendServer.Request signed = backend.server.requests("/user/storage/get").get(0);
        assertEquals(DeviceInfo.getDeviceId(), signed.header("x_device_id"));
        assertEquals("Android", signed.header("x_platform"));
        assertEquals(124, signed.header("x_signature").length());
        assertNull(backend.server.requests("/user/storage/set").get(0).header("x_signature"));
    }

    /** EventUtil logs each report it hands to BambooAnalytics under this tag. */
    @Test
    public void failedRequestWithLogReportsOneNetworkError() throws Exception {
        // VERBOSE lets the report log through; level -1 is set again afterwards.
        SDKLog.setLevel(Log.VERBOSE);
        try {
            Outcome outcome = new Outcome();
            BambooHttp.createPathBuilderWithLogNoCommonParams("/no/such/path").doPost(outcome).callHttp(false);
            assertEquals(404, outcome.code);
            List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("HttpLogReport");
            // A 404 with logging on yields exactly one bamboo_network_error report that names the
            // code.
            assertEquals(1, reports.size());
            assertTrue(reports.get(0).msg.startsWith("upload bamboo_network_error: "));
            assertTrue(reports.get(0).msg.contains("\"code\":404"));
        } finally {
            SDKLog.setLevel(-1);
        }
    }
}
