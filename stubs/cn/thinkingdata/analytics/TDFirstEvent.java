/*
 * Stand-in for ThinkingData's Android SDK (an analytics service, not rebuilt): an event that the
 * service counts once per device.
 */
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDFirstEvent {
    final String eventName;
    final JSONObject properties;

    public TDFirstEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }
}
