/*
 * Holds the channel's optional-feature flags as public booleans, all false until set. toString
 * renders them as one JSON object keyed by field name, for example {"userCenter":false,...} for a
 * fresh instance.
 */
package com.welnevia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道支持的可选功能，Unity 读取这些开关决定是否显示对应入口
 */
public class FunctionStated {
    public boolean userCenter;
    public boolean customServer;
    public boolean guestUpgrade;
    public boolean floatBall;
    public boolean shared;
    public boolean appStoreComment;
    public boolean openAppStore;
    public boolean querySkuDetail;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("userCenter", userCenter);
            json.put("customServer", customServer);
            json.put("guestUpgrade", guestUpgrade);
            json.put("floatBall", floatBall);
            json.put("shared", shared);
            json.put("appStoreComment", appStoreComment);
            json.put("openAppStore", openAppStore);
            // Every flag is written under a fixed key.
            json.put("querySkuDetail", querySkuDetail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
