/*
 * Sends requests through CronetBridge to a local TestBackend and checks how outcomes become
 * callback codes. A normal reply gives 0 and the body, and an HTTP error status gives that status.
 * A server that closes connections gives 4002, and a missing engine gives 4001. The engine must be
 * created before sendRequest. The test swaps the engine field and the static TIMEOUT and puts both
 * back in finally, so later tests keep a working bridge.
 */
package com.selteto.common.net;

import static org.junit.Assert.assertEquals;

import org.chromium.net.CronetEngine;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import local.backend.BackendServer;
import local.backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class CronetBridgeTest {
    @Rule
    public TestBackend backend = new TestBackend();

    @Test
    public void cronetRequestsReachTheStandInAndMapErrors() throws Exception {
        CronetBridge.get().createCronetEngine(RuntimeEnvironment.getApplication());
        HttpBuilderTest.Outcome created = new HttpBuilderTest.Outcome();
        // doPost sets the builder up with its callback before sendRequest hands it to the engine.
        HttpBuilder.Builder builder = BambooHttp.createBuilder("/order/create", "user_id=7").putArgs("cp_order_id", "cp-2");
        builder.doPost(created);
        CronetBridge.get().sendRequest(builder);
        assertEquals(0, created.await().code);
        assertEquals("cp-2", new JSONObject(created.text).getJSONObject("data").getString("cp_order_id"));

        // An HTTP error status fails with that status, whatever the body says.
        backend.server.route("/busy", request -> new BackendServer.Reply(503, "application/json",
                "{\"code\":0}".getBytes(StandardCharsets.UTF_8)));
        HttpBuilderTest.Outcome busy = new HttpBuilderTest.Outcome();
        builder = BambooHttp.createBuilder("/busy", "user_id=7");
        builder.doPost(busy);
        CronetBridge.get().sendRequest(builder);
        // The status decides the outcome: a 503 whose body says code 0 still fails with 503.
        assertEquals(503, busy.await().code);

        // A server that closes each connection unanswered: Cronet's ERROR_CONNECTION_CLOSED (5) gives 4002.
        try (ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Accepts on a free loopback port in a background thread for the life of the socket;
            // closing the server socket ends the loop through the swallowed exception.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = closing.accept();
                        // Reads part of the request, then closes the connection without any reply.
                        socket.getInputStream().read(new byte[512]);
                        socket.close();
                    }
                } catch (Exception ignored) {
                }
            }).start();
            HttpBuilderTest.Outcome closed = new HttpBuilderTest.Outcome();
            builder = HttpBuilder.newBuilder().setUrl("http://127.0.0.1:" + closing.getLocalPort() + "/x");
            builder.doPost(closed);
            CronetBridge.get().sendRequest(builder);
            assertEquals(4002, closed.await().code);
        }

        // An engine that could not be built: 4001 at once, and the timeout reports nothing more.
        CronetEngine engine = CronetBridge.get().cronetEngine;
        // With no engine, sendRequest must fail at once; TIMEOUT drops to 100 ms and the 500 ms
        // sleep outlasts it, so a late timeout report would show up as a second code.
        CronetBridge.get().cronetEngine = null;
        ReflectionHelpers.setStaticField(CronetBridge.class, "TIMEOUT", 100);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        try {
            builder = BambooHttp.createBuilder("/order/create", "user_id=7");
            builder.doPost(new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    codes.add(0);
                }

                @Override
                public void onFail(int code, String msg) {
                    codes.add(code);
                }
            });
            CronetBridge.get().sendRequest(builder);
            Thread.sleep(500);
        } finally {
            CronetBridge.get().cronetEngine = engine;
            ReflectionHelpers.setStaticField(CronetBridge.class, "TIMEOUT", 15000);
        }
        // Exactly one failure, 4001, and no success.
        assertEquals(List.of(4001), codes);
    }
}
