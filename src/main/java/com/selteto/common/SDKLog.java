package com.selteto.common;

import android.content.Context;
import android.util.Log;

import com.selteto.common.helper.SPHelper;

/**
 * SDK log: android.util.Log behind a level threshold. A message is written when its priority is at
 * least the level. The level starts from the stored "log_level", else from the config's
 * is_log_debug switch (all messages) or errors only.
 */
public class SDKLog {
    private static int level = -1;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    private static boolean enabled(int priority) {
        if (level < 0) {
            int start = AppConfig.getInstance().isLogDebug() ? Log.VERBOSE : Log.ERROR;
            Context context = Common.get().getContext();
            if (context == null) {
                // Not stored yet: decide from the config alone until the context is known.
                return priority >= start;
            }
            level = SPHelper.getParams(context, "log_level", start);
        }
        return priority >= level;
    }

    public static void i(String tag, String msg) {
        if (enabled(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (enabled(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }
}
