/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): the manager that
 * ReyunAdvert calls. It keeps the app key, super properties and tracked events in memory and logs
 * them; nothing leaves the device.
 */
package com.reyun.solar.engine;

import android.content.Context;
import android.util.Log;

import com.reyun.solar.engine.infos.SELoginEventModel;
import com.reyun.solar.engine.infos.SEPurchaseEventModel;
import com.reyun.solar.engine.infos.SERegisterEventModel;

import java.util.ArrayList;
import java.util.List;

public class SolarEngineManager {
    private static final String TAG = "SolarEngine";
    private static final SolarEngineManager INSTANCE = new SolarEngineManager();

    public String preInitAppKey;
    public boolean initialized;
    /** Every tracked event model, in order. */
    public final List<Object> trackedEvents = new ArrayList<>();

    public static SolarEngineManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context, String appKey) {
        preInitAppKey = appKey;
        Log.i(TAG, "preInit " + appKey);
    }

    /** Answers 0 when the app key is the one pre-initialised, else a non-zero code. */
    public void initialize(Context context, String appKey, SolarEngineConfig config, OnInitializationCallback callback) {
        initialized = appKey != null && !appKey.isEmpty() && appKey.equals(preInitAppKey);
        Log.i(TAG, "initialize " + appKey + " -> " + initialized);
        callback.onInitializationCompleted(initialized ? 0 : 1);
    }

    public void setSuperProperties(Context context, String key, String value) {
        Log.i(TAG, "setSuperProperties " + key + "=" + value);
    }

    public void trackAppLogin(SELoginEventModel model) {
        track(model);
    }

    public void trackAppRegister(SERegisterEventModel model) {
        track(model);
    }

    public void trackPurchase(SEPurchaseEventModel model) {
        track(model);
    }

    private void track(Object model) {
        trackedEvents.add(model);
        Log.i(TAG, "track " + model);
    }
}
