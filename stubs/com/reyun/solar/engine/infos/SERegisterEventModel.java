/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): a register event.
 */
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SERegisterEventModel {
    public String regType;
    public JSONObject customProperties;

    @Override
    public String toString() {
        return "register " + regType + " " + customProperties;
    }
}
