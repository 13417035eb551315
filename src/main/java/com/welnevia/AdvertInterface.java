/*
 * Contract for the advert and analytics module that BambooAnalytics holds: either the class it
 * loads by name or its no-op fallback. BambooAnalytics forwards event, login and user-property
 * calls here unless a cloud sender takes them instead.
 */
package com.welnevia;

import android.app.Activity;
import android.content.Context;

import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BBPresetProperties;

import org.json.JSONObject;

/**
 * 广告与数据统计适配器：{@link BambooAnalytics} 持有一个实现，按
 * attachBaseContext → applicationCreate → init → acceptAgreement 的顺序驱动
 */
public interface AdvertInterface {
    void attachBaseContext(Context context);

    /**
     * BambooAnalytics passes WelneVia's advert listener here, which sends each key and value to
     * Unity as onAdvertResult.
     */
    void applicationCreate(Context context, AdvertListener listener);

    void init(Context context, WelneViaListener<Void> listener);

    void acceptAgreement(Activity activity, WelneViaListener<Void> listener);

    void initAttribution(Activity activity);

    void activeAttribution(Activity activity);

    String invokeFunction(String method);

    void setFCMNotificationListener(FCMNotificationListener listener);

    BBPresetProperties getBBPresetProperties();

    /**
     * Reached from BambooAnalytics.setBBSuperProperties when no cloud sender is present.
     */
    void setSuperProperties(JSONObject superProperties);

    void unsetSuperProperty(String superPropertyName);

    void taCalibrateTime(long timestamp);

    void timeEvent(String eventName);

    void taEvent(String eventName, JSONObject properties);

    void taLogin(String accountId);

    void taLogout();

    void taUserSet(JSONObject properties);

    void taUserSetOnce(JSONObject properties);

    void taUserAdd(JSONObject properties);

    void taUserAppend(JSONObject properties);

    void taUserUniqAppend(JSONObject properties);

    void taUserUnSet(String... properties);

    void taUserDelete();

    void taDeviceSet(JSONObject properties);

    String formatRegionTime(String timeString);
}
