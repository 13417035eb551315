/*
 * Turns each SDK outcome into one message for Unity. A public method or listener callback names
 * the Unity method and passes alternating keys and values. send builds the JSON object, logs it
 * and posts it with UnitySendMessage; when the current sender is a ClientSender, it also hands
 * over the same method and JSON. The listener fields are created once per instance and handed out
 * by getters, so other modules report through the same send path.
 */
package com.welnevia;

import com.selteto.common.SDKLog;
import com.selteto.common.model.UserInfo;
import com.unity3d.player.UnityPlayer;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.client.ClientSender;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.listener.StorageListener;
import com.welnevia.utils.NotchUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 回调中心：每个结果以一条 UnitySendMessage 发给 Unity 的 {@link #GAME_OBJECT}，
 * 方法名即回调名，参数为 JSON 对象
 */
public class WelneVia {
    private static final String TAG = "WelneVia";
    /**
     * 接收 SDK 回调的 Unity 游戏对象
     */
    public static final String GAME_OBJECT = "WelneViaCallback";

    private static WelneVia _instance;

    /**
     * synchronized keeps concurrent first calls to one instance.
     */
    public static synchronized WelneVia getInstance() {
        if (_instance == null) {
            _instance = new WelneVia();
        }
        return _instance;
    }

    /**
     * Private, so getInstance is the only way to get a WelneVia.
     */
    private WelneVia() {
    }

    /**
     * keyValues 为成对的键和值
     */
    private void send(String method, Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Reads keys and values in pairs, stepping two at a time. With an odd count the last
            // key has no value and is skipped; for example, three arguments give one pair.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // A null value is stored as JSONObject.NULL, so the key still appears, as null,
                // instead of being dropped.
                json.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SDKLog.i(TAG, method + " " + json);
        // Unity gets the same JSON that was logged, sent as a string.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, json.toString());
        // 微端包：结果、通知点击和推送 token 同时发回云端
        CloudGameManager.Sender sender = CloudGameManager.get().getSender();
        // Any other sender type, or none, means no copy goes back.
        if (sender instanceof ClientSender) {
            ((ClientSender) sender).sendResult(method, json);
        }
    }

    public void initSuccess() {
        // No pairs are passed, so Unity receives an empty object {}.
        send("initSuccess");
    }

    public void initFail(int code, String msg) {
        send("initFail", "code", code, "msg", msg);
    }

    public void acceptAgreementComplete() {
        send("acceptAgreementComplete");
    }

    public void acceptAgreementFail(int code, String msg) {
        send("acceptAgreementFail", "code", code, "msg", msg);
    }

    public void loginComplete(UserInfo userInfo) {
        // Each getter value goes in unchanged. A null String becomes JSON null, while the booleans
        // and age come from primitives and are never null.
        send("loginComplete",
                "userId", userInfo.getUserID(),
                "openId", userInfo.getOpenId(),
                "token", userInfo.getToken(),
                "accountType", userInfo.getAccountType(),
                "userName", userInfo.getUserName(),
                "channelUserId", userInfo.getChannelUserId(),
                "extra", userInfo.getExtra(),
                "isNew", userInfo.isNew(),
                "isGuest", userInfo.getIsGuest(),
                "realAuth", userInfo.getRealAuth(),
                "age", userInfo.getAge());
    }

    public void loginCancel() {
        send("loginCancel");
    }

    public void loginFail(int code, String msg) {
        send("loginFail", "code", code, "msg", msg);
    }

    public void logoutComplete() {
        send("logoutComplete");
    }

    public void logoutFail(int code, String msg) {
        send("logoutFail", "code", code, "msg", msg);
    }

    public void payComplete(String orderId, String cpOrderId, String extra) {
        // orderId, cpOrderId and extra may be null and then arrive as JSON null.
        send("payComplete", "orderId", orderId, "cpOrderId", cpOrderId, "extra", extra);
    }

    public void payCancel(String cpOrderId) {
        send("payCancel", "cpOrderId", cpOrderId);
    }

    public void payFail(String cpOrderId, int code, String msg) {
        send("payFail", "cpOrderId", cpOrderId, "code", code, "msg", msg);
    }

    public void exitSuccess() {
        send("exitSuccess");
    }

    public void exitFail(int code, String msg) {
        send("exitFail", "code", code, "msg", msg);
    }

    public void callbackNotificationClick(String notifyId, Map<String, ?> data) {
        // A null map becomes an empty object; otherwise new JSONObject copies the map's entries.
        send("callbackNotificationClick", "notifyId", notifyId,
                "data", data == null ? new JSONObject() : new JSONObject(data));
    }

    public void updateFCMToken(String token) {
        send("updateFCMToken", "token", token);
    }

    /**
     * 扩展功能结果
     */
    public interface ExtendListener {
        void onSuccess(String modName, String info);

        void onFailed(String modName, String msg);
    }

    /**
     * Created with the instance and reused; each callback becomes one Unity message named
     * onExtendSuccess or onExtendFailed.
     */
    private final ExtendListener extendListener = new ExtendListener() {
        @Override
        public void onSuccess(String modName, String info) {
            send("onExtendSuccess", "modName", modName, "info", info);
        }

        @Override
        public void onFailed(String modName, String msg) {
            send("onExtendFailed", "modName", modName, "msg", msg);
        }
    };

    public ExtendListener getExtendListener() {
        return extendListener;
    }

    private final NotchUtils.Callback notchListener = new NotchUtils.Callback() {
        @Override
        public void onSuccess(boolean isNotch, int top, int bottom, int left, int right) {
            // Reports whether there is a notch and the four inset numbers, each under its own key.
            send("onNotchSuccess", "isNotch", isNotch, "top", top, "bottom", bottom, "left", left, "right", right);
        }

        @Override
        public void onFailed(String message, String errorMode) {
            // The message arrives under the key "msg", not "message".
            send("onNotchFailed", "msg", message, "errorMode", errorMode);
        }
    };

    public NotchUtils.Callback getNotchListener() {
        return notchListener;
    }

    private final StorageListener storageListener = new StorageListener() {
        @Override
        public void onSuccess(String key, String value) {
            send("onStorageSuccess", "key", key, "value", value);
        }

        @Override
        public void onFailed(String key, String message) {
            // Failure messages use the key "msg", as in the other failure callbacks.
            send("onStorageFailed", "key", key, "msg", message);
        }
    };

    public StorageListener getStorageListener() {
        return storageListener;
    }

    /**
     * 广告模块结果（"Referrer"、"DeepLink"）
     */
    private final AdvertListener advertListener = (key, value) -> send("onAdvertResult", "key", key, "value", value);

    /**
     * BambooAnalytics.applicationCreate gives this listener to the advert module.
     */
    public AdvertListener getAdvertListener() {
        return advertListener;
    }

    private final FCMNotificationListener fcmNotificationListener = new FCMNotificationListener() {
        @Override
        public void onNewToken(String token) {
            // A new token is forwarded through updateFCMToken, so it reaches Unity and, when
            // present, the ClientSender.
            updateFCMToken(token);
        }

        @Override
        public void onNotificationClick(String notifyId, Map<String, ?> data) {
            callbackNotificationClick(notifyId, data);
        }
    };

    public FCMNotificationListener getFCMNotificationListener() {
        return fcmNotificationListener;
    }
}
