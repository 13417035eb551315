/*
 * Attribution variant that does no channel or activation work (both return empty strings) and
 * forwards each event to the server through Network.sendApiAttributionEvent.
 */
package com.welnevia.advert;

import android.app.Activity;

import com.selteto.common.helper.JSONHelper;

public class ApiAttribution implements BambooAttribution{
    @Override
    public String initChannel(Activity activity) {
        return "";
    }
    @Override
    public String sendActive(Activity activity, boolean isFirstInstall) {
        return "";
    }

    @Override
    public void sendEvent(String eventType, JSONHelper properties) {
            // Only PURCHASE carries an order id and money; every other type sends empty strings
            // for both.
            if ("PURCHASE".equals(eventType)) {
                Network.sendApiAttributionEvent(eventType, properties.getString("cp_order_id"), properties.getString("money"));
            } else {
                Network.sendApiAttributionEvent(eventType, "", "");
            }
    }
}
