/*
 * Stand-in for the Adjust Android SDK 4.x (an attribution service, not rebuilt): its config, which
 * keeps the app token and environment; the other settings only matter to the real service.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final String appToken;
    public final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    public void setNeedsCost(boolean needsCost) {
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
    }
}
