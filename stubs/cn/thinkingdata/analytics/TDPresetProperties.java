/*
 * Stand-in for ThinkingData's Android SDK (an analytics service, not rebuilt): the preset device
 * properties, read from the device by ThinkingAnalyticsSDK.getPresetProperties().
 */
package cn.thinkingdata.analytics;

public class TDPresetProperties {
    public String os;
    public String osVersion;
    public String deviceId;
    public String carrier;
    public String networkType;
    public double zoneOffset;
    public String bundleId;
    public String appVersion;
    public String systemLanguage;
    public String manufacture;
    public String deviceModel;
    public int screenWidth;
    public int screenHeight;
}
