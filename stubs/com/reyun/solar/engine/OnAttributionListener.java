/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): the attribution
 * result listener; the stand-in never calls it, as no SolarEngine server answers.
 */
package com.reyun.solar.engine;

import org.json.JSONObject;

public interface OnAttributionListener {
    void onAttributionSuccess(JSONObject attribution);

    void onAttributionFail(int errorCode);
}
