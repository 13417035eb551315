package com.welnevia.advert.bytedance.util;

import android.content.Context;

/**
 * Test double of the optional hum SDK bridge that CpsInfoUtil finds by reflection: the hum channel
 * of the package is what a test sets ("" gives the default tt_999).
 */
public class HumSdkBridgeUtil {
    public static final HumSdkBridgeUtil INSTANCE = new HumSdkBridgeUtil();
    public static String channel = "";

    public String getChannel(Context context) {
        return channel;
    }
}
