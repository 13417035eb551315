/*
 * Stand-in for ThinkingData's Android SDK (an analytics service, not rebuilt): the static API, which
 * speaks for the first instance that was started.
 */
package cn.thinkingdata.analytics;

public class TDAnalytics {
    public static String getDistinctId() {
        ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.defaultInstance();
        return instance == null ? "" : instance.getDistinctId();
    }
}
