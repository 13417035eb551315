/*
 * Stand-in for GamePulse's native core (its JNI library cannot be had). It keeps every call it is
 * handed (ids, metadata, device info, background state, errors sent and queued, scene marks) in
 * order, as "name(arg, arg)", and logs it. Nothing is uploaded.
 */
package com.sysavio.gem.gamepulse.bridge;

import com.sysavio.gem.gamepulse.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeBridge {
    private static final List<String> CALLS = new ArrayList<>();

    private NativeBridge() {
    }

    private static void keep(String name, Object... args) {
        String call = name + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf)
                .toArray(String[]::new)) + ")";
        Logger.i("native " + call);
        synchronized (CALLS) {
            CALLS.add(call);
        }
    }

    /** The calls handed to the core so far, oldest first. */
    public static List<String> getCalls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void init(String gameId, String gameKey, String gameSecret, String endpointFile) {
        keep("init", gameId, gameKey, gameSecret, endpointFile);
    }

    public static void set_il2cpp(int il2cpp) {
        keep("set_il2cpp", il2cpp);
    }

    public static void report_error(String level, String exceptionName, String reason, String stack) {
        keep("report_error", level, exceptionName, reason, stack);
    }

    public static void enqueue_error(String level, String exceptionName, String reason, String stack) {
        keep("enqueue_error", level, exceptionName, reason, stack);
    }

    public static void note_managed_fatal() {
        keep("note_managed_fatal");
    }

    public static void mark_loadlevel(String sceneName) {
        keep("mark_loadlevel", sceneName);
    }

    public static void mark_level_fin() {
        keep("mark_level_fin");
    }

    public static void set_user_id(String userId) {
        keep("set_user_id", userId);
    }

    public static void set_metadata_info(String packageName, String versionCode, String versionName,
                                         String osVersion) {
        keep("set_metadata_info", packageName, versionCode, versionName, osVersion);
    }

    public static void set_device_info(String deviceFields) {
        keep("set_device_info", deviceFields);
    }

    public static void set_app_background(boolean background) {
        keep("set_app_background", background);
    }
}
