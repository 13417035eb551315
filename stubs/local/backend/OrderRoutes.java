/*
 * Part of the backend stand-in (see BackendServer): the order paths that
 * com.welnevia.net.HttpClient calls. A created order is kept in table "orders" under its order id
 * and its cp order id, unpaid (state 1): no payment reaches this stand-in.
 */
package local.backend;

import org.json.JSONObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class OrderRoutes {
    public static final int STATE_UNPAID = 1;

    static void register(BackendServer server) {
        server.route("/order/create", request -> {
            if (request.param("cp_order_id").isEmpty()) {
                throw new BackendServer.Fail(400, "cp_order_id is empty");
            }
            ZonedDateTime now = ZonedDateTime.now(server.clock.withZone(AccountRoutes.ZONE));
            String orderId = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    + server.nextId("order_id", 1001);
            JSONObject order = new JSONObject(request.params)
                    .put("order_id", orderId)
                    .put("state", STATE_UNPAID)
                    .put("ctime", now.toEpochSecond());
            server.table("orders").put(orderId, order);
            server.table("orders").put("cp:" + request.param("cp_order_id"), order);
            return order;
        });
        server.route("/order/query", request -> {
            Object order = server.table("orders").get(request.param("order_id"));
            if (order == null) {
                order = server.table("orders").get("cp:" + request.param("order_id"));
            }
            if (order == null) {
                throw new BackendServer.Fail(404, "order not found");
            }
            return order;
        });
    }
}
