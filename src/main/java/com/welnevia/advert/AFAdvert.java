package com.welnevia.advert;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.selteto.common.AppConfig;
import com.welnevia.listener.AdvertListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends advertising calls to AppsFlyer: the SDK starts with appsflyer_dev_key in applicationCreate,
 * and every event given to taEvent is logged to it with its properties.
 */
public class AFAdvert extends DefaultAdvertInterface {
    private Context appContext;

    @Override
    public void applicationCreate(Context context, AdvertListener advertListener) {
        appContext = context;
        AppsFlyerLib.getInstance().setDebugLog(AppConfig.getInstance().isLogDebug());
        AppsFlyerLib.getInstance().init(AppConfig.getInstance().getAppsflyerDevKey(), null, context);
        AppsFlyerLib.getInstance().start(context);
    }

    @Override
    public void taEvent(String event, JSONObject properties) {
        Map<String, Object> values = new HashMap<>();
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, properties.opt(key));
            }
        }
        AppsFlyerLib.getInstance().logEvent(appContext, event, values);
    }
}
