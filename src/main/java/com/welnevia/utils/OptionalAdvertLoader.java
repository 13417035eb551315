/*
 * Adds optional AdvertInterface implementations to a caller's list by loading them by class name
 * through reflection. A module that is missing, cannot be linked or fails to construct is logged,
 * and the list is left without it. The two gated methods consult a load policy and then an app id
 * from AppConfig before delegating to addOptionalAdvert.
 */
package com.welnevia.utils;

import android.content.Context;

import com.welnevia.AdvertInterface;
import com.welnevia.advert.policy.ReyunLoadPolicyRegistry;
import com.selteto.common.AppConfig;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.EventUtil;

import java.util.List;

/**
 * 可选广告回传模块的统一加载入口。
 *
 * <p>这些广告模块通过反射加载，未接入的模块会被安全跳过。
 */
public final class OptionalAdvertLoader {
    private static final String TAG = "OptionalAdvertLoader";

    private static final String BYTEDANCE_DATALINK_ADVERT_CLASS =
            "com.welnevia.douyin.datalink.DouyinDataLinkAdvert";
    private OptionalAdvertLoader() {
    }

    /**
     * 反射实例化可选广告模块并加入广告列表。
     */
    public static void addOptionalAdvert(List<AdvertInterface> adverts, String className) {
        SDKLog.i(TAG, "开始加载可选广告模块：" + className);
        try {
            // The class needs a no-argument constructor and must implement AdvertInterface. A
            // ClassCastException or a constructor failure lands in the generic catch.
            Class<?> clazz = Class.forName(className);
            AdvertInterface advert = (AdvertInterface) clazz.getDeclaredConstructor().newInstance();
            adverts.add(advert);
            SDKLog.i(TAG, "可选广告模块加载成功：" + className);
        } catch (ClassNotFoundException ignore) {
            SDKLog.i(TAG, "未接入该可选广告模块，已安全跳过：" + className);
        } catch (LinkageError e) {
            SDKLog.e(TAG, "可选广告模块依赖不完整或版本不兼容，已安全跳过：模块=" + className + "，原因=" + e);
        } catch (Exception e) {
            SDKLog.e(TAG, "可选广告模块加载失败，应用将继续运行：模块=" + className + "，原因=" + e);
        }
    }

    /**
     * 反射加载抖音 DataLink 广告模块。
     */
    public static void addBytedanceDataLinkAdvert(List<AdvertInterface> adverts) {
        addOptionalAdvert(adverts, BYTEDANCE_DATALINK_ADVERT_CLASS);
    }

    /**
     * 只有配置了 seAppId 才加载热云广告模块，否则上报配置错误。
     */
    public static void addReyunAdvertIfConfigured(List<AdvertInterface> adverts) {
        String seAppId = AppConfig.getInstance().getSeAppId();
        // A null or empty seAppId reports a ConfigError event instead of loading the module.
        if (seAppId != null && !seAppId.isEmpty()) {
            addOptionalAdvert(adverts, "com.welnevia.advert.ReyunAdvert");
        } else {
            EventUtil.reportSdkError("ConfigError", "热云apikey 没配置");
        }
    }

    /**
     * 按热云加载策略决定是否加载热云广告模块。
     */
    public static void addReyunAdvertIfAllowed(Context context, List<AdvertInterface> adverts) {
        // The policy is checked first, so the config error is reported only when the policy allows
        // loading but seAppId is missing.
        if (ReyunLoadPolicyRegistry.shouldLoadReyun(context)) {
            addReyunAdvertIfConfigured(adverts);
        } else {
            SDKLog.i(TAG, "热云广告模块未满足加载条件，已安全跳过");
        }
    }
}
