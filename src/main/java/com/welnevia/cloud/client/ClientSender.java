/*
 * Runs each cloud request on this device. Sdk requests get the current activity, looked up fresh
 * on every call. Analytics requests go to BambooAnalytics or its advert adapter. sendResult works
 * in the other direction: it maps a callback method name and its JSON to one or two {type, stated,
 * error, params} messages. It writes them to the channel fixed at construction. A failed send is
 * only logged, and a callback with no mapping sends nothing.
 */
package com.welnevia.cloud.client;

import android.app.Activity;

import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微端（手机）侧：把云端发来的每个请求交给本机的 SDK 执行；执行结果由 WelneVia 交给
 * {@link #sendResult}，按 CloudReceive 读取的格式 {"type","stated","error","params"} 发回云端
 */
public class ClientSender implements CloudGameManager.Sender {
    private static final String TAG = "ClientSender";
    /**
     * CloudReceive 的 stated：0 成功，1 取消，其余为失败
     */
    private static final int SUCCESS = 0;
    private static final int CANCEL = 1;
    /**
     * Only these three stated values are ever written by this class.
     */
    private static final int FAIL = 2;

    /**
     * Set once in the constructor and used for every outgoing message.
     */
    private final CloudGameChannel mCloudGameChannel;

    public ClientSender(CloudGameChannel cloudGameChannel) {
        mCloudGameChannel = cloudGameChannel;
    }

    /**
     * Looked up on each call instead of stored, so a request follows whichever activity is current
     * when it runs.
     */
    private static Activity activity() {
        return Common.get().getActivityManager().getActivity();
    }

    @Override
    public void init() {
        Sdk.getInstance().init(activity());
    }

    @Override
    public void acceptAgreement(boolean isChecked) {
        Sdk.getInstance().acceptAgreement(activity(), isChecked);
    }

    @Override
    public void login(int type) {
        Sdk.getInstance().loginWithType(activity(), type);
    }

    @Override
    public void logout(boolean isPop) {
        Sdk.getInstance().logout(activity(), isPop);
    }

    @Override
    public void pay(OrderInfo orderInfo, RoleInfo roleInfo) {
        Sdk.getInstance().pay(activity(), orderInfo, roleInfo);
    }

    @Override
    public void exit() {
        Sdk.getInstance().exit(activity());
    }

    @Override
    public void userCenter() {
        Sdk.getInstance().userCenter(activity());
    }

    @Override
    public void customServer() {
        Sdk.getInstance().customServer(activity());
    }

    @Override
    public void appStoreComment() {
        Sdk.getInstance().appStoreComment(activity());
    }

    @Override
    public void openAppStore() {
        Sdk.getInstance().openAppStore(activity());
    }

    @Override
    public void openPage(int type, String url) {
        Sdk.getInstance().openPage(activity(), type, url);
    }

    @Override
    public void setRoleInfo(RoleInfo roleInfo, int type) {
        Sdk.getInstance().setRoleInfo(activity(), roleInfo, type);
    }

    @Override
    public void getExtend(String modName) {
        // The cloud request carries only modName, so the third argument is always passed as "".
        Sdk.getInstance().getExtend(activity(), modName, "");
    }

    @Override
    public void getDeviceNotch() {
        Sdk.getInstance().deviceNotch(activity());
    }

    @Override
    public void showNotification(int notifyId, int delayed, String largeIconPath, String title, String message) {
        Sdk.getInstance().showNotification(activity(), notifyId, delayed, largeIconPath, title, message);
    }

    @Override
    public void cancelNotification(List<Integer> notifyIds) {
        Sdk.getInstance().cancelNotification(activity(), notifyIds);
    }

    /**
     * Events, set-once and super properties go through BambooAnalytics itself. The other
     * user-property calls go straight to its advert adapter.
     */
    @Override
    public void taEvent(String eventName, JSONObject properties) {
        BambooAnalytics.get().taEvent(eventName, properties);
    }

    @Override
    public void taUserSet(JSONObject properties) {
        BambooAnalytics.get().getAdvertAdapter().taUserSet(properties);
    }

    @Override
    public void taUserUnSet(String[] keyList) {
        BambooAnalytics.get().getAdvertAdapter().taUserUnSet(keyList);
    }

    @Override
    public void taUserSetOnce(JSONObject properties) {
        BambooAnalytics.get().taUserSetOnce(properties);
    }

    @Override
    public void taUserAdd(JSONObject properties) {
        BambooAnalytics.get().getAdvertAdapter().taUserAdd(properties);
    }

    @Override
    public void taUserDelete() {
        BambooAnalytics.get().getAdvertAdapter().taUserDelete();
    }

    @Override
    public void taLogin(String userId) {
        BambooAnalytics.get().getAdvertAdapter().taLogin(userId);
    }

    @Override
    public void taLogout() {
        BambooAnalytics.get().getAdvertAdapter().taLogout();
    }

    @Override
    public String getAppId() {
        return AppConfig.getInstance().getAppId();
    }

    @Override
    public int getDeviceLevel() {
        return DeviceHelper.judgeDeviceLevel();
    }

    @Override
    public String getProperties() {
        // Returns the preset properties as a JSON string. sendResult parses it back into an object
        // for the code 3 message.
        return BambooAnalytics.get().getAdvertAdapter().getBBPresetProperties().jsonString();
    }

    @Override
    public void setBBSuperProperties(JSONObject properties) {
        BambooAnalytics.get().setBBSuperProperties(properties);
    }

    /**
     * WelneVia 的回调（方法名和它发给 Unity 的 JSON）转成云端 CloudReceive 的消息；
     * 云端不处理的回调不发送。
     */
    public void sendResult(String method, JSONObject result) {
        try {
            // A fresh params object is made per call and filled only by the cases that send
            // params.
            JSONObject params = new JSONObject();
            switch (method) {
                case "initSuccess":
                    send("INIT", SUCCESS, null, null);
                    break;
                case "initFail":
                    send("INIT", FAIL, result, null);
                    break;
                case "acceptAgreementComplete":
                    // Two messages go out in order. If getProperties is not valid JSON, the
                    // JSONException stops things after ACCEPT_AGREEMENT has already been sent.
                    send("ACCEPT_AGREEMENT", SUCCESS, null, null);
                    // 同意协议后本机统计已启动，把预置属性交给云端
                    params.put("code", 3);
                    params.put("properties", new JSONObject(getProperties()));
                    send("INITIATIVE_SENDER", SUCCESS, null, params);
                    break;
                case "acceptAgreementFail":
                    send("ACCEPT_AGREEMENT", FAIL, result, null);
                    break;
                case "loginComplete":
                    // Some keys are renamed on the way out (userId becomes userID). deviceId comes
                    // from this device rather than from the callback. Missing booleans become
                    // false.
                    params.put("isGuest", result.optBoolean("isGuest"));
                    params.put("realAuth", result.optBoolean("realAuth"));
                    params.put("accountType", text(result, "accountType"));
                    params.put("userID", text(result, "userId"));
                    params.put("openId", text(result, "openId"));
                    params.put("token", text(result, "token"));
                    params.put("mobile", text(result, "mobile"));
                    params.put("mobileAccount", text(result, "mobileAccount"));
                    params.put("deviceId", DeviceInfo.getDeviceId());
                    params.put("userName", text(result, "userName"));
                    params.put("extra", text(result, "extra"));
                    params.put("channelUserId", text(result, "channelUserId"));
                    params.put("isNew", result.optBoolean("isNew"));
                    send("LOGIN", SUCCESS, null, params);
                    break;
                case "loginCancel":
                    send("LOGIN", CANCEL, null, null);
                    break;
                case "loginFail":
                    send("LOGIN", FAIL, result, null);
                    break;
                case "logoutComplete":
                    send("LOGOUT", SUCCESS, null, null);
                    break;
                case "logoutFail":
                    send("LOGOUT", FAIL, result, null);
                    break;
                case "payComplete":
                    // 成功时订单号在顶层
                    JSONObject pay = message("PAY", SUCCESS, null, null);
                    pay.put("order_id", text(result, "orderId"));
                    pay.put("cp_order_id", text(result, "cpOrderId"));
                    pay.put("extra", text(result, "extra"));
                    send(pay);
                    break;
                case "payCancel":
                case "payFail":
                    params.put("cpOrderID", text(result, "cpOrderId"));
                    // Both cases carry cpOrderID in params. Cancel sends stated 1 with no error
                    // object, and fail sends 2 with the callback's code and msg.
                    boolean cancel = method.equals("payCancel");
                    send("PAY", cancel ? CANCEL : FAIL, cancel ? null : result, params);
                    break;
                case "exitSuccess":
                    send("EXIT", SUCCESS, null, null);
                    break;
                case "exitFail":
                    send("EXIT", FAIL, result, null);
                    break;
                case "onExtendSuccess":
                    params.put("modName", text(result, "modName"));
                    // info must be the text of a JSON object. If it is missing it becomes "", the
                    // parse throws, and no GET_EXTEND message is sent.
                    params.put("info", new JSONObject(text(result, "info")));
                    send("GET_EXTEND", SUCCESS, null, params);
                    break;
                case "onExtendFailed":
                    params.put("modName", text(result, "modName"));
                    // Unlike the other failures, the message text goes into params and no error
                    // object is attached.
                    params.put("message", text(result, "msg"));
                    send("GET_EXTEND", FAIL, null, params);
                    break;
                case "onNotchSuccess":
                    // The callback's isNotch is sent as hasNotch, and missing offsets become 0.
                    params.put("hasNotch", result.optBoolean("isNotch"));
                    params.put("top", result.optInt("top"));
                    params.put("bottom", result.optInt("bottom"));
                    params.put("left", result.optInt("left"));
                    params.put("right", result.optInt("right"));
                    send("DEVICE_NOTCH", SUCCESS, null, params);
                    break;
                case "onNotchFailed":
                    send("DEVICE_NOTCH", FAIL, result, null);
                    break;
                case "callbackNotificationClick":
                    // INITIATIVE_SENDER messages are told apart by code: 1 is a notification
                    // click, 2 a new push token, and 3 the preset properties.
                    params.put("code", 1);
                    params.put("notifyId", text(result, "notifyId"));
                    params.put("data", result.optJSONObject("data"));
                    send("INITIATIVE_SENDER", SUCCESS, null, params);
                    break;
                case "updateFCMToken":
                    params.put("code", 2);
                    params.put("notifyToken", text(result, "token"));
                    send("INITIATIVE_SENDER", SUCCESS, null, params);
                    break;
                default:
                    // Callbacks not listed above send nothing.
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or null value becomes "", as CloudReceive reads each key with getString.
     */
    private static String text(JSONObject json, String key) {
        // isNull is true both for an absent key and for a JSON null. So {"msg":null} gives ""
        // here, where optString alone would give "null".
        return json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * error carries the callback's code and msg; a failure without a code gets -1.
     */
    private JSONObject message(String type, int stated, JSONObject error, JSONObject params) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("stated", stated);
        if (error != null) {
            // Example: an error object {"msg":"x"} becomes {"code":-1,"msg":"x"}. When error is
            // null, no error key is written at all.
            json.put("error", new JSONObject().put("code", error.optInt("code", -1)).put("msg", text(error, "msg")));
        }
        // When params is null the key is left out rather than written as null.
        if (params != null) {
            json.put("params", params);
        }
        return json;
    }

    private void send(String type, int stated, JSONObject error, JSONObject params) throws JSONException {
        send(message(type, stated, error, params));
    }

    private void send(JSONObject json) {
        // The string is built once, so the logged text and the sent text are identical.
        String jsonString = json.toString();
        SDKLog.i(TAG, "sendMessage:" + jsonString);
        try {
            // 发送失败只记录日志，不重试
            if (!mCloudGameChannel.onSend(jsonString)) {
                SDKLog.e(TAG, "数据发送失败：" + jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
