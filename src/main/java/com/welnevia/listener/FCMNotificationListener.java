/*
 * Callback contract for push token updates and for taps on notifications with their payload.
 */
package com.welnevia.listener;

import java.util.Map;

/**
 * 远程推送回调：推送 token 与通知点击
 */
public interface FCMNotificationListener {
    void onNewToken(String token);

    void onNotificationClick(String notifyId, Map<String, ?> data);
}
