/*
 * Stand-in for the SolarEngine SDK (Reyun's attribution service, not rebuilt): its config, which
 * keeps what it is given.
 */
package com.reyun.solar.engine;

public class SolarEngineConfig {
    public final boolean logEnabled;
    OnAttributionListener attributionListener;

    private SolarEngineConfig(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setOnAttributionListener(OnAttributionListener listener) {
        attributionListener = listener;
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder logEnabled() {
            logEnabled = true;
            return this;
        }

        public SolarEngineConfig build() {
            return new SolarEngineConfig(logEnabled);
        }
    }
}
