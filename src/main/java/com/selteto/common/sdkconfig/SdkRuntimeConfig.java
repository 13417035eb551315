/*
 * Holds three runtime switches, either in the shared instance returned by get() or in separate
 * copies from defaults(). A preset is built on a copy and copied into an instance with applyFrom.
 * The setters are package-private, so only this package can change values, and reset restores
 * false, a multiplier of 1 and false.
 */
package com.selteto.common.sdkconfig;

/**
 * SDK 运行期能力开关。
 */
public final class SdkRuntimeConfig {

    private static final long DEFAULT_SPLASH_ANIMATION_DURATION_MULTIPLIER = 1L;
    /**
     * Created eagerly, and the private constructor runs reset, so every instance starts with the
     * defaults.
     */
    private static final SdkRuntimeConfig INSTANCE = new SdkRuntimeConfig();

    private boolean disableBytedancePurchaseAttribution;
    private long splashAnimationDurationMultiplier;
    private boolean useLegacyDouyinActivateEndpoint;

    private SdkRuntimeConfig() {
        reset();
    }

    public static SdkRuntimeConfig get() {
        return INSTANCE;
    }

    public static SdkRuntimeConfig defaults() {
        return new SdkRuntimeConfig();
    }

    public boolean isDisableBytedancePurchaseAttribution() {
        return disableBytedancePurchaseAttribution;
    }

    public long getSplashAnimationDurationMultiplier() {
        return splashAnimationDurationMultiplier;
    }

    public boolean isUseLegacyDouyinActivateEndpoint() {
        return useLegacyDouyinActivateEndpoint;
    }

    /**
     * Copies field by field instead of swapping references, so code holding get() sees the new
     * values; a null source resets to defaults.
     */
    public void applyFrom(SdkRuntimeConfig source) {
        if (source == null) {
            reset();
            return;
        }
        disableBytedancePurchaseAttribution = source.disableBytedancePurchaseAttribution;
        splashAnimationDurationMultiplier = source.splashAnimationDurationMultiplier;
        useLegacyDouyinActivateEndpoint = source.useLegacyDouyinActivateEndpoint;
    }

    public void reset() {
        disableBytedancePurchaseAttribution = false;
        splashAnimationDurationMultiplier = DEFAULT_SPLASH_ANIMATION_DURATION_MULTIPLIER;
        useLegacyDouyinActivateEndpoint = false;
    }

    void setDisableBytedancePurchaseAttribution(boolean disableBytedancePurchaseAttribution) {
        this.disableBytedancePurchaseAttribution = disableBytedancePurchaseAttribution;
    }

    void setUseLegacyDouyinActivateEndpoint(boolean useLegacyDouyinActivateEndpoint) {
        this.useLegacyDouyinActivateEndpoint = useLegacyDouyinActivateEndpoint;
    }

    void setSplashAnimationDurationMultiplier(long splashAnimationDurationMultiplier) {
        this.splashAnimationDurationMultiplier = splashAnimationDurationMultiplier;
    }
}
