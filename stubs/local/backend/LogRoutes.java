/*
 * Part of the backend stand-in (see BackendServer): the log upload (HttpClient.logMulti, to the
 * log_url of app_config.json) and the deep-link report (HttpClient.reportDeepLink). Log entries
 * are kept in table "logs" under a running number. The
 * log paths answer code 1, which the SDK's HTTP code takes as success on these paths only.
 */
package local.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogRoutes {
    static void register(BackendServer server) {
        BackendServer.Route logs = request -> {
            String data = request.param("log_write_data");
            JSONArray entries = data.startsWith("[") ? new JSONArray(data) : new JSONArray().put(new JSONObject(request.params));
            for (int i = 0; i < entries.length(); i++) {
                server.table("logs").put(String.valueOf(server.nextId("log", 1)), entries.get(i));
            }
            return BackendServer.Reply.json(new JSONObject().put("code", 1).put("data", new JSONObject().put("count", entries.length())));
        };
        server.route("/log-data/create", logs);
        server.route("/log-data/create-list", logs);
        server.route("/tg/save", request -> null);
    }
}
