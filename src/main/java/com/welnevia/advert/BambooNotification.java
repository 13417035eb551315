package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import push.service.PushOperateCallback;
import push.service.PushClickedResult;
import push.service.PushManager;
import com.welnevia.listener.FCMNotificationListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remote push, created once the user has accepted the agreement: registers the device with the
 * push service, hands the token to the listener and to the backend, keeps the user keys
 * (ACCOUNT_OPEN_ID, ACCOUNT_SDK_UID, ACCOUNT_ROLE) as the device's tags "KEY:value", and reports a
 * push that opened an activity as a click.
 */
public class BambooNotification {
    private static final String TAG = "BambooNotification";

    private final Map<String, String> userInfo = new LinkedHashMap<>();
    private FCMNotificationListener notificationListener;
    private String token;

    public void init(Context context) {
        Common.get().registerLifecycleCallback(new ActivityLifecycleCallback() {
            @Override
            public void onActivityResumed(Activity activity) {
                reportClick(activity);
            }
        });
        PushManager.registerPush(context, new PushOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                token = String.valueOf(data);
                SDKLog.i(TAG, "push token " + token);
                Network.pushNotificationToken(token);
                if (notificationListener != null) {
                    notificationListener.onNewToken(token);
                }
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                SDKLog.w(TAG, "push register failed " + errCode + " " + msg);
            }
        });
    }

    /**
     * A token that arrived before the listener is handed to it at once, and so is a push that
     * opened the activity already open.
     */
    public void setNotificationListener(FCMNotificationListener listener) {
        notificationListener = listener;
        if (listener != null && token != null) {
            listener.onNewToken(token);
        }
        Activity current = Common.get().getActivityManager().getActivity();
        if (current != null) {
            reportClick(current);
        }
    }

    /** A key's new value replaces its old tag; the other keys' tags stay. */
    public void setUserInfo(Context context, String key, String value) {
        userInfo.put(key, value);
        Set<String> tags = new LinkedHashSet<>();
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            tags.add(entry.getKey() + ":" + entry.getValue());
        }
        PushManager.clearAndAppendTags(context, "setUserInfo", tags);
    }

    private void reportClick(Activity activity) {
        if (notificationListener == null) {
            return;
        }
        PushClickedResult click = PushManager.onActivityStarted(activity);
        if (click == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("title", click.getTitle());
        data.put("content", click.getContent());
        try {
            JSONObject custom = new JSONObject(click.getCustomContent());
            Iterator<String> keys = custom.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, custom.opt(key));
            }
        } catch (Exception e) {
            SDKLog.w(TAG, "push custom content is not JSON: " + click.getCustomContent());
        }
        notificationListener.onNotificationClick(String.valueOf(click.getMsgId()), data);
    }
}
