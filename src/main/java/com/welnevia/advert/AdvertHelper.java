/*
 * Helpers for analytics set-up and flags read from configuration: initThinkingAnalytics builds a
 * ThinkingAnalytics instance from the app id and server URL in AppConfig, and the two flag methods
 * read AppConfig and a stored preference.
 */
package com.welnevia.advert;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.selteto.common.AppConfig;
import com.selteto.common.helper.SPHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdvertHelper {
    private static final String TAG = "AdvertHelper";

    /**
     * Returns null when no app id is configured or when any set-up step throws, so callers must
     * handle a null instance.
     */
    public static ThinkingAnalyticsSDK initThinkingAnalytics(Context context, JSONObject presets) {
        ThinkingAnalyticsSDK ta = null;
        String taAppId = AppConfig.getInstance().getTaAppId();
        if (!TextUtils.isEmpty(taAppId)) {
            // 初始化实例
            try {
                TDConfig config = TDConfig.getInstance(context, taAppId, AppConfig.getInstance().getTaServerUrl());
                if (AppConfig.getInstance().getIsDev()) {
                    // Only development builds switch to debug mode; otherwise the SDK's default
                    // mode stays.
                    config.setMode(TDConfig.ModeEnum.DEBUG);   // 开发环境使用DEBUG模式
                }

                ta = ThinkingAnalyticsSDK.sharedInstance(config);

                List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<ThinkingAnalyticsSDK.AutoTrackEventType>();
                eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);

                // Enables automatic install, start, end and crash events.
                ta.enableAutoTrack(eventTypeList);//开启自动采集

                // 设置公共事件属性
                ta.setSuperProperties(presets);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ta;
    }

    public static boolean isApiAttribution(){
        return AppConfig.getInstance().isApiAttribution();
    }

    public static boolean  isLoadConfig(){
        // Stored preference flag, false when it has never been written.
        return SPHelper.get("is_load_config",false);
    }



}
