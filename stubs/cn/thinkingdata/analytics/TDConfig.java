/*
 * Stand-in for ThinkingData's Android SDK (an analytics service, not rebuilt): the configuration of
 * one project, keyed by app id, with the server URL and the mode it is given.
 */
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TDConfig {
    public enum ModeEnum { NORMAL, DEBUG }

    private static final Map<String, TDConfig> CONFIGS = new HashMap<>();

    final Context context;
    final String appId;
    final String serverUrl;
    ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        synchronized (CONFIGS) {
            TDConfig config = CONFIGS.get(appId);
            if (config == null) {
                config = new TDConfig(context, appId, serverUrl);
                CONFIGS.put(appId, config);
            }
            return config;
        }
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }
}
