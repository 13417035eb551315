/*
 * Part of the backend stand-in (see BackendServer): the version check that
 * com.welnevia.net.HttpClient.checkVersion calls and the APK download that its answer names. A run
 * offers a version with release(): table "upgrade" keeps its answer and table "upgrade_apk" its bytes,
 * both under the bundle id. The check answers the version when its code is above the caller's
 * version_id, else an empty data. The download answers a Range request "bytes=N-" with 206 and the
 * bytes from N, so a paused download goes on from where it stopped.
 */
package local.backend;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

public class UpdateRoutes {
    public static final String APK_PATH = "/app/upgrade/apk";

    static void register(BackendServer server) {
        server.route("/app/upgrade/do", request -> {
            JSONObject version = (JSONObject) server.table("upgrade").get(request.param("bundle_id"));
            int current = request.param("version_id").matches("\\d+") ? Integer.parseInt(request.param("version_id")) : 0;
            return version == null || version.getInt("version_code") <= current ? null : version;
        });
        server.route(APK_PATH, request -> {
            byte[] apk = (byte[]) server.table("upgrade_apk").get(request.param("bundle_id"));
            if (apk == null) {
                throw new BackendServer.Fail(404, "no apk for " + request.param("bundle_id"));
            }
            String range = request.header("Range");
            int from = range == null || !range.matches("bytes=\\d+-") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            return new BackendServer.Reply(from > 0 ? 206 : 200, "application/vnd.android.package-archive",
                    Arrays.copyOfRange(apk, Math.min(from, apk.length), apk.length));
        });
    }

    /** Offers a version of bundleId to the check, with its notes, forced or not, and its APK bytes. */
    public static JSONObject release(BackendServer server, String bundleId, int versionCode, String versionName,
                                     String remark, boolean force, byte[] apk) throws Exception {
        JSONObject version = new JSONObject()
                .put("version_code", versionCode)
                .put("version", versionName)
                .put("download_url", server.url() + APK_PATH + "?bundle_id=" + bundleId)
                .put("size", String.format(Locale.US, "%.2fMB", apk.length / 1024f / 1024f))
                .put("remark", remark)
                .put("is_force_upgrade", force ? 1 : 0)
                .put("force_upgrade_time", force ? server.clock.instant().getEpochSecond() : 0);
        server.table("upgrade").put(bundleId, version);
        server.table("upgrade_apk").put(bundleId, apk);
        return version;
    }
}
