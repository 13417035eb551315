/*
 * No-op base implementation of AdvertInterface: every method does nothing, and the value-returning
 * ones give null or an empty string. Concrete adapters such as the Adjust one extend it and
 * override only the calls they support, so any call left unimplemented is silently ignored rather
 * than failing.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;

import com.welnevia.AdvertInterface;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.model.BBPresetProperties;

import org.json.JSONObject;

public class DefaultAdvertInterface implements AdvertInterface {
    @Override
    public void init(Context context, WelneViaListener<Void> listener) {

    }

    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> listener) {

    }
    @Override
    public void initAttribution(Activity activity) {

    }

    @Override
    public void activeAttribution(Activity activity) {

    }

    @Override
    public void applicationCreate(Context context, AdvertListener advertListener) {

    }

    @Override
    public BBPresetProperties getBBPresetProperties() {
        // Callers get null from adapters that do not override this and must check for it.
        return null;
    }

    @Override
    public void setSuperProperties(JSONObject superProperties) {

    }

    @Override
    public void attachBaseContext(Context context) {

    }

    @Override
    public void unsetSuperProperty(String superPropertyName) {

    }

    @Override
    public void taCalibrateTime(long timestamp) {

    }

    @Override
    public void timeEvent(String event) {

    }

    @Override
    public void taEvent(String event, JSONObject properties) {

    }

    @Override
    public void taLogin(String taAccountId) {

    }

    @Override
    public void taUserDelete() {

    }

    @Override
    public void taUserSet(JSONObject property) {

    }

    @Override
    public void taUserAdd(JSONObject property) {

    }

    @Override
    public void taUserUnSet(String... properties) {

    }

    @Override
    public void taUserSetOnce(JSONObject property) {

    }

    @Override
    public void taUserAppend(JSONObject property) {

    }

    @Override
    public void taUserUniqAppend(JSONObject property) {

    }

    @Override
    public void taLogout() {

    }

    @Override
    public void taDeviceSet(JSONObject property) {

    }

    @Override
    public String invokeFunction(String funcName) {
        // Empty string means the named function is not handled by this adapter.
        return "";
    }

    @Override
    public void setFCMNotificationListener(FCMNotificationListener listener) {

    }

    @Override
    public String formatRegionTime(String original) {
        // Returns an empty string rather than the input, so adapters that do not override this
        // yield no formatted time.
        return "";
    }
}
