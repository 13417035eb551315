/*
 * Stand-in for the Adjust Android SDK 4.x (an attribution service, not rebuilt): a listener type of
 * AdjustConfig.
 */
package com.adjust.sdk;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(android.net.Uri deeplink);
}
