/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): a login event.
 */
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SELoginEventModel {
    public String loginType;
    public JSONObject customProperties;

    @Override
    public String toString() {
        return "login " + loginType + " " + customProperties;
    }
}
