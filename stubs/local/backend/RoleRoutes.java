/*
 * Part of the backend stand-in (see BackendServer): the role report that
 * com.welnevia.net.HttpClient.sendRoleInfo posts. Roles are kept in table "roles" keyed by app,
 * user, server and role; each report replaces the role's fields, and the first one records when
 * the role was created.
 */
package local.backend;

import org.json.JSONObject;

import java.util.Map;

public class RoleRoutes {
    static void register(BackendServer server) {
        server.route("/role/info", request -> {
            if (request.param("role_id").isEmpty()) {
                throw new BackendServer.Fail(400, "role_id is empty");
            }
            String key = request.param("app_id") + "|" + request.param("user_id") + "|"
                    + request.param("server_id") + "|" + request.param("role_id");
            Map<String, Object> roles = server.table("roles");
            synchronized (roles) {
                JSONObject known = (JSONObject) roles.get(key);
                long created = known == null ? server.clock.millis() / 1000 : known.getLong("role_create_time");
                JSONObject role = new JSONObject(request.params).put("role_create_time", created);
                roles.put(key, role);
                return role;
            }
        });
    }
}
