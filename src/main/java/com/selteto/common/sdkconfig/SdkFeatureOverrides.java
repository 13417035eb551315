/*
 * Builds a fresh runtime config preset for an app id, changing at most one flag from the defaults
 * for each known id; null or unknown ids get plain defaults.
 */
package com.selteto.common.sdkconfig;

/**
 * 各游戏版本的功能开关预设。
 * <p>
 * 根据 appId 返回对应的默认配置，新增特殊版本只需在此添加 case 即可。
 */
public final class SdkFeatureOverrides {

    private SdkFeatureOverrides() {
    }

    public static SdkRuntimeConfig resolve(String appId) {
        SdkRuntimeConfig config = SdkRuntimeConfig.defaults();
        if (appId == null) {
            return config;
        }
        // The result is always a new object, separate from the shared instance.
        switch (appId) {
            case "1041":
                config.setSplashAnimationDurationMultiplier(2L);
                break;
            case "1016":
                config.setDisableBytedancePurchaseAttribution(true);
                break;
            default:
                break;
        }
        return config;
    }
}
