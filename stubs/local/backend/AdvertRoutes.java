/*
 * Part of the backend stand-in (see BackendServer): the paths that com.welnevia.advert.Network
 * calls, on the SDK's hosts and on the attribution hosts it writes out in full (mapped here by
 * jdk.net.hosts.file). No ad network reaches this stand-in: an activation matches only an ad click
 * that was put into table "ad_clicks" (under the device's oaid, imei or device id), and an order
 * check never deducts. The app config of each channel app id is read from table "app_config".
 */
package local.backend;

import org.json.JSONObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class AdvertRoutes {
    static void register(BackendServer server) {
        BackendServer.Route activate = request -> {
            Object click = null;
            for (String id : new String[]{request.param("oaid"), request.param("imei"), request.param("device_id")}) {
                if (click == null && !id.isEmpty()) {
                    click = server.table("ad_clicks").get(id);
                }
            }
            JSONObject data = click == null ? new JSONObject().put("click_id", 0) : new JSONObject(click.toString());
            if (!data.has("source_channel")) {
                data.put("source_channel", request.param("source_channel"));
            }
            return data.put("package_name", request.param("package_name"));
        };
        for (String path : new String[]{"/gdt/activate", "/ks/activate", "/douyin/activate",
                "/oceanengine/attribution", "/xingtu/activate"}) {
            server.route(path, activate);
        }
        BackendServer.Route event = request -> null;
        server.route("/analytics/event/report", event);
        server.route("/ks/event", event);
        server.route("/douyin/device/roleEnter", event);
        server.route("/device/active", request -> new JSONObject()
                .put("server_ms", server.clock.millis())
                .put("device_active_ms", server.table("device_active")
                        .computeIfAbsent(request.param("device_id"), k -> server.clock.millis())));
        server.route("/ta/device/launch", request -> new JSONObject().put("bamboo_device_launch",
                server.table("device_launch").computeIfAbsent(request.param("device_id"), k ->
                        ZonedDateTime.now(server.clock.withZone(AccountRoutes.ZONE)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))));
        server.route("/pushToken/set", request -> null);
        server.route("/appConfig/get", request -> {
            Object config = server.table("app_config").get(request.param("app_id"));
            return config == null ? new JSONObject() : new JSONObject(config.toString());
        });
        BackendServer.Route orderCheck = request -> new JSONObject()
                .put("status", 1).put("money", Integer.parseInt(request.param("money")));
        server.route("/gdt/order/check", orderCheck);
        server.route("/douyin/order/check", orderCheck);
        server.route("/role/save", request -> {
            server.table("roles").put(AccountRoutes.roleKey(request), new JSONObject(request.params));
            return null;
        });
    }
}
