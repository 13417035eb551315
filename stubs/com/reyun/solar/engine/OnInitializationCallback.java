/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): the result of
 * initialize, 0 on success.
 */
package com.reyun.solar.engine;

public interface OnInitializationCallback {
    void onInitializationCompleted(int code);
}
