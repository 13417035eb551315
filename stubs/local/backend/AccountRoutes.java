/*
 * Part of the backend stand-in (see BackendServer): the account paths that
 * com.welnevia.net.HttpClient calls (login, inherit, erase, storage, role, play log, complaint
 * home).
 * Accounts live in table "accounts" keyed by app, channel and channel account; a login's token
 * in table "tokens"; stored values in "storage", per user (or device); roles in "roles",
 * keyed as AdvertRoutes keys them.
 */
package local.backend;

import org.json.JSONObject;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

public class AccountRoutes {
    /** The play-time rules count hours and week days in this zone. */
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    /** The channel credential's fields that name the channel account, first found wins. */
    private static final String[] ACCOUNT_FIELDS = {"channel_user_id", "openid", "open_id", "unionid", "user_id", "id"};

    /** The key of a role in table "roles", as the role report and the role save both store it. */
    static String roleKey(BackendServer.Request request) {
        return request.param("app_id") + ":" + request.param("user_id") + ":"
                + request.param("server_id") + ":" + request.param("role_id");
    }

    static void register(BackendServer server) {
        server.route("/login", request -> login(server, request));
        server.route("/user/inherit", request -> {
            JSONObject account = (JSONObject) server.table("inherit").get(request.param("inherit_id"));
            if (account == null) {
                throw new BackendServer.Fail(404, "inherit id not found");
            }
            return loginAnswer(server, account, false);
        });
        server.route("/user/erase", request -> {
            JSONObject account = userOf(server, request);
            server.table("accounts").remove(account.getString("key"));
            server.table("inherit").remove(account.getString("inherit_id"));
            return null;
        });
        server.route("/user/storage/get", request -> {
            Object value = server.table("storage").get(owner(request) + "|" + request.param("key"));
            return value == null ? "" : value;
        });
        server.route("/user/storage/set", request -> {
            server.table("storage").put(owner(request) + "|" + request.param("key"), request.param("value"));
            return request.param("value");
        });
        server.route("/role/info", request -> {
            JSONObject role = new JSONObject(request.params);
            server.table("roles").put(roleKey(request), role);
            return role;
        });
        server.route("/user/playLog/get", request -> {
            ZonedDateTime now = ZonedDateTime.now(server.clock.withZone(ZONE));
            return new JSONObject()
                    .put("now", now.getHour())
                    .put("weekDay", now.getDayOfWeek().getValue())
                    .put("is_holiday", server.table("holidays").containsKey(now.toLocalDate().toString()));
        });
        server.route("/customer/complaint/home", request -> {
            JSONObject account = userByToken(server, request.param("token"));
            if (account == null) {
                throw new BackendServer.Fail(401, "token invalid");
            }
            return new JSONObject().put("user_id", account.getLong("user_id"));
        });
    }

    /**
     * The channel credential ("data") names the account: a JSON credential by its account field,
     * any other by its text, an empty one (a guest) by the device. The first login of an account
     * creates it with the next user id and is_new true.
     */
    private static Object login(BackendServer server, BackendServer.Request request) throws Exception {
        String data = request.param("data");
        String channelUser = data;
        if (data.startsWith("{")) {
            JSONObject credential = new JSONObject(data);
            channelUser = "";
            for (String field : ACCOUNT_FIELDS) {
                if (channelUser.isEmpty()) {
                    channelUser = credential.optString(field);
                }
            }
        }
        if (channelUser.isEmpty() && request.param("device_id").isEmpty()) {
            throw new BackendServer.Fail(400, "no account in login data");
        } else if (channelUser.isEmpty()) {
            channelUser = "guest_" + request.param("device_id");
        }
        String key = request.param("app_id") + "|" + request.param("sdk_channel") + "|" + channelUser;
        Map<String, Object> accounts = server.table("accounts");
        synchronized (accounts) {
            JSONObject account = (JSONObject) accounts.get(key);
            boolean isNew = account == null;
            if (isNew) {
                ZonedDateTime now = ZonedDateTime.now(server.clock.withZone(ZONE));
                long userId = server.nextId("user_id", 10001);
                account = new JSONObject()
                        .put("key", key)
                        .put("user_id", userId)
                        .put("open_id", UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", ""))
                        .put("channel_user_id", channelUser)
                        .put("inherit_id", Long.toString(userId * 7919 + 1000003, 36).toUpperCase())
                        .put("ctime", now.toInstant().toEpochMilli())
                        .put("bamboo_account_ctime", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                accounts.put(key, account);
                server.table("inherit").put(account.getString("inherit_id"), account);
            }
            return loginAnswer(server, account, isNew);
        }
    }

    /** The account's fields with a new token, which names this account from now on. */
    private static JSONObject loginAnswer(BackendServer server, JSONObject account, boolean isNew) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        server.table("tokens").put(token, account);
        JSONObject answer = new JSONObject(account.toString());
        answer.remove("key");
        return answer.put("token", token).put("is_new", isNew);
    }

    /** The account a login token names, or null. Other route files use it too. */
    public static JSONObject userByToken(BackendServer server, String token) {
        return (JSONObject) server.table("tokens").get(token);
    }

    /** The account of the request's user_id, or a Fail. */
    private static JSONObject userOf(BackendServer server, BackendServer.Request request) throws Exception {
        for (Object value : server.table("accounts").values()) {
            JSONObject account = (JSONObject) value;
            if (String.valueOf(account.getLong("user_id")).equals(request.param("user_id"))) {
                return account;
            }
        }
        throw new BackendServer.Fail(404, "user not found");
    }

    /** Stored values belong to the user, or to the device before a login. */
    private static String owner(BackendServer.Request request) {
        return request.param("open_id").isEmpty() ? "device:" + request.param("device_id") : request.param("open_id");
    }
}
