package com.welnevia.listener;

/**
 * 广告模块的结果回调，key 如 "Referrer"、"DeepLink"
 */
public interface AdvertListener {
    void onComplete(String key, String value);
}
