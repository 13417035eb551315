/*
 * Part of the backend stand-in (see BackendServer): the TapTap channel's compliance paths that
 * com.welnevia.taptap.auth.Network calls. A real-name submission is checked (name, ID-card number
 * with its birth date and check digit) and stored on the token's account, whose login answers then
 * carry is_real_auth and age; the play-time answers are computed from that account, the minutes
 * reported today and the server's clock.
 */
package local.backend;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class TapTapRoutes {
    /** Minutes a minor may play on an allowed day. */
    static final int PLAY_LIMIT = 60;

    static void register(BackendServer server) {
        server.route("/user/antiAddiction/check", request -> playTime(server, request, 0));
        server.route("/user/antiAddiction/add", request -> playTime(server, request, 1));
        server.route("/user/realAuth", request -> {
            JSONObject account = account(server, request);
            String name = request.param("name");
            String idCard = request.param("id_card").toUpperCase();
            LocalDate birthday = birthday(idCard);
            if (name.length() < 2 || birthday == null) {
                throw new BackendServer.Fail(1001, "姓名或身份证号码有误");
            }
            synchronized (account) {
                account.put("real_name", name).put("id_card", idCard)
                        .put("birthday", birthday.toString()).put("is_real_auth", 1);
                account.put("age", age(server, account));
            }
            return new JSONObject().put("is_real_auth", 1).put("age", account.getInt("age"));
        });
    }

    /** The token's account after adding minutes of play today. */
    private static JSONObject playTime(BackendServer server, BackendServer.Request request, int minutes) throws Exception {
        JSONObject account = account(server, request);
        ZonedDateTime now = ZonedDateTime.now(server.clock.withZone(AccountRoutes.ZONE));
        Map<String, Object> played = server.table("play_minutes");
        String key = account.getLong("user_id") + "|" + now.toLocalDate();
        int sum;
        synchronized (played) {
            sum = (Integer) played.getOrDefault(key, 0) + minutes;
            played.put(key, sum);
        }
        int age = age(server, account);
        account.put("age", age);
        return new JSONObject()
                .put("age", age)
                .put("sum", sum)
                .put("num", Math.max(0, PLAY_LIMIT - sum))
                .put("play_limit", age >= 18 ? 0 : PLAY_LIMIT)
                .put("now", now.getHour())
                .put("is_real_auth", account.optInt("is_real_auth"))
                .put("user_id", account.getLong("user_id"))
                .put("weekDay", now.getDayOfWeek().getValue())
                .put("is_holiday", server.table("holidays").containsKey(now.toLocalDate().toString()));
    }

    private static JSONObject account(BackendServer server, BackendServer.Request request) {
        JSONObject account = AccountRoutes.userByToken(server, request.param("token"));
        if (account == null) {
            throw new BackendServer.Fail(401, "token invalid");
        }
        return account;
    }

    /** Full years since the stored birthday, 0 before a real-name submission. */
    static int age(BackendServer server, JSONObject account) {
        String birthday = account.optString("birthday");
        if (birthday.isEmpty()) {
            return 0;
        }
        LocalDate today = ZonedDateTime.now(server.clock.withZone(AccountRoutes.ZONE)).toLocalDate();
        return Period.between(LocalDate.parse(birthday), today).getYears();
    }

    /** The birth date of an 18-character ID-card number (digits 7-14) with a valid check digit, or null. */
    static LocalDate birthday(String idCard) {
        if (!idCard.matches("\\d{17}[0-9X]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != idCard.charAt(17)) {
            return null;
        }
        try {
            return LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return null;
        }
    }
}
