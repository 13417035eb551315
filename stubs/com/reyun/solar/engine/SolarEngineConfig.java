/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): its config; the log
 * switch and the attribution listener only matter to the real service.
 */
package com.reyun.solar.engine;

public class SolarEngineConfig {

    public void setOnAttributionListener(OnAttributionListener listener) {
    }

    public static class Builder {

        public Builder logEnabled() {
            return this;
        }

        public SolarEngineConfig build() {
            return new SolarEngineConfig();
        }
    }
}
