/*
 * Fallback AdvertInterface whose log lines say it stands in when the advert adapter is missing.
 * Every tracking and attribution method does nothing. The two methods that take a callback, init
 * and acceptAgreement, complete it at once with null, so flows waiting on them go on. The methods
 * that return values give neutral results: invokeFunction returns an empty string,
 * formatRegionTime returns its input unchanged, and getBBPresetProperties returns a new
 * BBPresetProperties.
 */
package com.welnevia;

import android.app.Activity;
import android.content.Context;

import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.model.BBPresetProperties;
import com.selteto.common.SDKLog;

import org.json.JSONObject;

public class NoOpAdvertAdapter implements AdvertInterface {
    private static final String TAG = "NoOpAdvertAdapter";

    @Override
    public void init(Context context, WelneViaListener<Void> callback) {
        // Logs the skip, then reports success; a null callback is allowed and simply skipped.
        SDKLog.i(TAG, "Advert adapter is missing, skip init");
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    @Override
    public void applicationCreate(Context context, AdvertListener listener) {}

    @Override
    public void attachBaseContext(Context context) {}

    @Override
    public String invokeFunction(String method) {
        return "";
    }
    @Override
    public void setFCMNotificationListener(FCMNotificationListener listener) {}

    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> callback) {
        // Completes at once like init, so an agreement flow that waits on the advert side is not
        // held up.
        SDKLog.i(TAG, "Advert adapter is missing, skip acceptAgreement");
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    @Override
    public void initAttribution(Activity activity) {}

    @Override
    public void taDeviceSet(JSONObject jsonObject) {}

    @Override
    public void taLogin(String account_id) {}

    @Override
    public void taUserUniqAppend(JSONObject jsonObject) {}

    @Override
    public void taUserDelete() {}

    @Override
    public void taUserAppend(JSONObject jsonObject) {}

    @Override
    public void taUserAdd(JSONObject jsonObject) {}

    @Override
    public void taUserSet(JSONObject jsonObject) {}

    @Override
    public void taUserUnSet(String... property) {}

    @Override
    public void taUserSetOnce(JSONObject jsonObject) {}

    @Override
    public void taLogout() {}

    @Override
    public void taEvent(String eventName, JSONObject jsonObject) {}

    @Override
    public void taCalibrateTime(long timestamp) {}

    @Override
    public void timeEvent(String eventName) {}

    @Override
    public String formatRegionTime(String timeString) {
        // No region formatting is done; callers get back exactly the timestamp string they passed
        // in.
        return timeString;
    }

    @Override
    public void activeAttribution(Activity activity) {}

    @Override
    public void setSuperProperties(JSONObject jsonObject) {}

    @Override
    public void unsetSuperProperty(String propertyName) {}

    @Override
    public BBPresetProperties getBBPresetProperties() {
        // Returns a new, default-constructed instance on each call, not shared state.
        return new BBPresetProperties();
    }
}
