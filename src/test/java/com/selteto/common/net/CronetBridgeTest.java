package com.selteto.common.net;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import local.backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class CronetBridgeTest {
    @Rule
    public TestBackend backend = new TestBackend();

    @Test
    public void cronetRequestsReachTheStandInAndMapErrors() throws Exception {
        CronetBridge.get().createCronetEngine(RuntimeEnvironment.getApplication());
        HttpBuilderTest.Outcome created = new HttpBuilderTest.Outcome();
        HttpBuilder.Builder builder = BambooHttp.createBuilder("/order/create", "user_id=7").putArgs("cp_order_id", "cp-2");
        builder.doPost(created);
        CronetBridge.get().sendRequest(builder);
        assertEquals(0, created.await().code);
        assertEquals("cp-2", new JSONObject(created.text).getJSONObject("data").getString("cp_order_id"));

        // A server that closes each connection unanswered: Cronet's ERROR_CONNECTION_CLOSED (5) gives 4002.
        try (ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = closing.accept();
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
    }
}
