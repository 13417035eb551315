package com.welnevia.advert;

import android.app.Activity;

import com.selteto.common.helper.JSONHelper;

/**
 * Per-channel API attribution: initChannel returns the package ad position, sendActive reports the
 * activation and returns its state, sendEvent reports a game event (PURCHASE, REGISTER_ACCOUNT...).
 */
public interface BambooAttribution {
    String initChannel(Activity activity);

    String sendActive(Activity activity, boolean isFirstInstall);

    void sendEvent(String eventType, JSONHelper properties);
}
