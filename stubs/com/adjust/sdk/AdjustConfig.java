/*
 * Stand-in for the Adjust Android SDK 4.x (an attribution service, not rebuilt): its config, which
 * keeps what it is given.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    public final String appToken;
    public final String environment;
    LogLevel logLevel;
    boolean needsCost;
    OnDeeplinkResponseListener deeplinkResponseListener;
    OnAttributionChangedListener attributionChangedListener;
    OnEventTrackingSucceededListener eventSucceededListener;
    OnEventTrackingFailedListener eventFailedListener;
    OnSessionTrackingSucceededListener sessionSucceededListener;
    OnSessionTrackingFailedListener sessionFailedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setNeedsCost(boolean needsCost) {
        this.needsCost = needsCost;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        deeplinkResponseListener = listener;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionChangedListener = listener;
    }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
        eventSucceededListener = listener;
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
        eventFailedListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        sessionSucceededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        sessionFailedListener = listener;
    }
}
