/*
 * Works out the base URLs of the two backends, zhuzi and Bamboo. Each getter returns the AppConfig
 * override when it is non-empty; otherwise it picks the overseas or CN default and, in dev mode,
 * rewrites the host prefix. getBambooTestHost differs from getBambooHost only for CN in dev mode,
 * where it uses "-test" instead of "-t1".
 */
package com.selteto.common.net;

import android.text.TextUtils;

import com.selteto.common.AppConfig;

/**
 * 后台服务host
 */
public class Host {
    public static final String ZHUZI_CN_URL = "https://sdk.cn-service.example";
    public static final String BAMBOO_CN_URL = "https://api.cn-service.example";
    public static final String ZHUZI_OVERSEA_URL = "https://sdk.global-service.example";
    public static final String BAMBOO_OVERSEA_URL = "https://api.global-service.example";

    /**
     * 获取当前zhuzi的服务器host
     */
    public static String getZhuziHost() {
        String host = AppConfig.getInstance().getZhuziUrl();
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        if (AppConfig.getInstance().isOverseas()) {
            if (AppConfig.getInstance().getIsDev()) {
                return ZHUZI_OVERSEA_URL.replace("https://sdk", "https://sdk-test");
            } else {
                return ZHUZI_OVERSEA_URL;
            }
        } else {
            if (AppConfig.getInstance().getIsDev()) {
                return ZHUZI_CN_URL.replace("https://sdk", "https://sdk-t1");
            } else {
                return ZHUZI_CN_URL;
            }
        }
    }

    /**
     * 获取当前Bamboo的服务器host
     */
    public static String getBambooHost() {
        String host = AppConfig.getInstance().getBambooUrl();
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        if (AppConfig.getInstance().isOverseas()) {
            if (AppConfig.getInstance().getIsDev()) {
                return BAMBOO_OVERSEA_URL.replace("https://api", "https://api-test");
            } else {
                return BAMBOO_OVERSEA_URL;
            }
        } else {
            if (AppConfig.getInstance().getIsDev()) {
                return BAMBOO_CN_URL.replace("https://api", "https://api-t1");
            } else {
                return BAMBOO_CN_URL;
            }
        }
    }

    /**
     * 获取当前Bamboo的服务器host，开发环境统一使用-test前缀
     */
    public static String getBambooTestHost() {
        String host = AppConfig.getInstance().getBambooUrl();
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        String defaultUrl;
        if (AppConfig.getInstance().isOverseas()) {
            defaultUrl = BAMBOO_OVERSEA_URL;
        } else {
            defaultUrl = BAMBOO_CN_URL;
        }
        if (AppConfig.getInstance().getIsDev()) {
            defaultUrl = defaultUrl.replace("https://api", "https://api-test");
        }

        return defaultUrl;
    }
}
