/*
 * Bridges the app's analytics calls to the Adjust SDK: applicationCreate loads an
 * event-name-to-Adjust-token table from the asset adjust_event.json, configures and starts Adjust,
 * and hooks activity lifecycle callbacks for sessions and deep links. taEvent then uses that table
 * to turn named events into Adjust events, adding revenue for payment events. setSuperProperties
 * and taLogin attach account and distinct ids as session callback parameters. A distinct_id passed
 * to setSuperProperties is only attached at start-up if setSuperProperties runs before
 * applicationCreate.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.welnevia.listener.AdvertListener;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustAdvert extends DefaultAdvertInterface {
    private static final String TAG = "AdjustAdvert";

    /**
     * Maps event names used by taEvent to Adjust event tokens; stays empty if the asset is missing
     * or unreadable, in which case taEvent sends nothing.
     */
    HashMap<String, String> eventNameMap = new HashMap<>();
    /**
     * Read only once, inside applicationCreate, so a value set later by setSuperProperties is not
     * attached at start-up.
     */
    private String taDistinctId = "";

    public AdjustAdvert() {
    }

    @Override
    public void applicationCreate(Context context, AdvertListener advertListener) {
        // Lines are concatenated without separators, which is harmless for JSON; a read or parse
        // error is only printed, so start-up continues with whatever entries were put before the
        // failure.
        try (InputStream inputStream = context.getAssets().open("adjust_event.json")) {
            try (InputStreamReader reader = new InputStreamReader(inputStream);
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                StringBuilder jsonContent = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    jsonContent.append(line);
                }

                JSONObject jsonObject = new JSONObject(jsonContent.toString());
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString throws on a missing or null value, which ends the loop and leaves
                    // only the earlier keys in the map.
                    eventNameMap.put(key, jsonObject.getString(key));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        String appToken = AppConfig.getInstance().getAdjustToken();
        // A debug-logging build reports to the Adjust sandbox environment, otherwise to
        // production.
        String environment = AppConfig.getInstance().isLogDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(context, appToken, environment);
        //设置日志输出等级为详细日志
        config.setLogLevel(LogLevel.VERBOSE);
        // Asks Adjust to include cost data in attribution results.
        config.setNeedsCost(true);
// 添加回调监听器
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
                 @Override
                 public boolean launchReceivedDeeplink(Uri uri) {
                     SDKLog.i(TAG, "launchReceivedDeeplink: " + uri);
                     if (Adjust.getAttribution() != null) {
                         SDKLog.i(TAG, "launchReceivedDeeplink AdjustAttribution: " + Adjust.getAttribution().toString());
                     }
                     // Returning true lets the Adjust SDK go on to open the deferred deep link it
                     // received.
                     return true;
                 }
            });

        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                SDKLog.i(TAG, "onAttributionChanged: " + adjustAttribution);
            }
        });

        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                SDKLog.i(TAG, "onFinishedEventTrackingSucceeded: " + adjustEventSuccess);
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                SDKLog.i(TAG, "onFinishedEventTrackingFailed: " + adjustEventFailure);
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                SDKLog.i(TAG, "onFinishedSessionTrackingSucceeded: " + adjustSessionSuccess);

            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                SDKLog.i(TAG,"onFinishedSessionTrackingFailed: " + adjustSessionFailure);
            }
        });
        // Only a non-empty id is attached; this must come before Adjust.onCreate so the first
        // session carries it.
        if(!taDistinctId.equals(""))
            Adjust.addSessionCallbackParameter("ta_distinct_id", taDistinctId);
        //初始化 SDK
        Adjust.onCreate(config);
        Common.get().registerLifecycleCallback(new ActivityLifecycleCallback() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // 处理深度链接
                Intent intent = activity.getIntent();
                Uri data = intent.getData();
                SDKLog.i(TAG, "onActivityCreated: " + data);
                // Only an intent carrying a URI is reported, e.g.
                // {"sdk_source":"adjust","deepLink":{"status":1,"deepLinkData":"<uri>"}} delivered
                // to advertListener under the key "DeepLink".
                if (data != null) {
                    try {
                        JSONObject deepLinkJson = new JSONObject();
                        deepLinkJson.put("status", 1);
                        deepLinkJson.put("deepLinkData", data.toString());

                        JSONObject responseObject = new JSONObject();
                        responseObject.put("sdk_source", "adjust");
                        responseObject.put("deepLink", deepLinkJson);
                        advertListener.onComplete("DeepLink", responseObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called even when data is null, so Adjust sees every created activity's launch
                // URI.
                Adjust.appWillOpenUrl(data, activity.getApplicationContext());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                SDKLog.i(TAG, "onActivityResumed");
                // Adjust relies on these resume and pause calls to measure sessions; without them
                // session tracking stops.
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                SDKLog.i(TAG, "onActivityPaused");
                Adjust.onPause();
            }
        });
    }

    @Override
    public void setSuperProperties(JSONObject superProperties) {
        // A null object is ignored; any JSON error stops the remaining keys from being applied.
        if (superProperties != null) {
            try {
                if (superProperties.has("distinct_id")) {
                    // Stored in the field rather than sent, so it only takes effect if
                    // applicationCreate runs afterwards.
                    taDistinctId = superProperties.getString("distinct_id");
                    Log.d("adjust", "adjust init taDistinctId" + taDistinctId);
                }
                if (superProperties.has("ta_distinct_id")) {
                    // Sent to Adjust at once, unlike distinct_id, which waits for
                    // applicationCreate.
                    String taDistinctId = superProperties.getString("ta_distinct_id");
                    Adjust.addSessionCallbackParameter("ta_distinct_id", taDistinctId);
                    Log.d("adjust", "adjust ta_distinct_id" + taDistinctId);
                }
                if (superProperties.has("ta_account_id")) {
                    String taAccountId = superProperties.getString("ta_account_id");
                    Adjust.addSessionCallbackParameter("ta_account_id", taAccountId);
                    Log.d("adjust", "adjust ta_account_id" + taAccountId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void taLogin(String taAccountId) {
        // Overwrites any ta_account_id set earlier through setSuperProperties.
        Adjust.addSessionCallbackParameter("ta_account_id", taAccountId);
    }

    @Override
    public void taEvent(String event, JSONObject properties) {
        String adjustAction = eventNameMap.get(event);
        // Events absent from the map are dropped silently.
        if (adjustAction != null) {

            AdjustEvent adjustEvent = new AdjustEvent(adjustAction);
            // Substring match, so any event name containing bamboo_pay_success gets revenue.
            if (event.contains("bamboo_pay_success")) {
                try {
                    int money = properties.getInt("money");
                    String currencyCode = properties.getString("currency");
                    // money is in minor units: 1999 becomes 19.99 in the given currency. If money
                    // or currency is missing, or properties is null, the exception is printed and
                    // the event is still tracked without revenue.
                    double revenue = money / 100.0;
                    // 设置收入总金额和货币
                    adjustEvent.setRevenue(revenue, currencyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Adjust.trackEvent(adjustEvent);
        }
    }
}
