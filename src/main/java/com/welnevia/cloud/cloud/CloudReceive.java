/*
 * Turns each JSON text that arrives on the cloud channel into a call on the WelneVia singleton.
 * The constructor registers receive with the channel, and receive reads the message's "type" and
 * hands the parsed object to one handler per type. Most handlers read an integer "stated" (0
 * success, 1 cancel where used, anything else failure) and take failure details from an "error"
 * object. Login state lives in userInfo and is read back, together with CloudSender.isInvokeLogin,
 * when the remote side asks whether the user is logged in. The properties field is filled here and
 * read by CloudSender.getProperties.
 */
package com.welnevia.cloud.cloud;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.welnevia.WelneVia;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.SDKLog;
import com.selteto.common.model.UserInfo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives JSON messages from the cloud channel and turns each into the matching WelneVia
 * callback; the message's "type" picks the handler.
 */
public class CloudReceive implements CloudGameManager.Receiver {
    private static final String TAG = "CloudReceive";

    /**
     * Taken once when the receiver is built; every callback below goes to this same instance.
     */
    private final WelneVia welneVia = WelneVia.getInstance();

    private final CloudGameChannel mCloudGameChannel;

    /**
     * Set by a successful LOGIN and cleared by a successful LOGOUT; other() treats a non-null
     * value as half of "logged in".
     */
    private UserInfo userInfo;

    public CloudReceive(CloudGameChannel cloudGameChannel, Activity activity) {
        mCloudGameChannel = cloudGameChannel;
        // After this registration the channel delivers incoming strings to receive; nothing else
        // calls it here.
        mCloudGameChannel.onReceive(this::receive);
    }

    @Override
    public void receive(String data) {
        // A null or empty message is logged and dropped before any parsing.
        if (TextUtils.isEmpty(data)) {
            Log.e(TAG, "receive: params is empty");
            return;
        }

        try {

            JSONObject jsonObject = new JSONObject(data);
            // A message with no "type" throws here, lands in the catch below and is dropped; a
            // known type with an unknown value falls through the default case and is ignored.
            String type = jsonObject.getString("type");

            switch (type) {
                case "INIT":
                    init(jsonObject);
                    break;
                case "ACCEPT_AGREEMENT":
                    acceptAgreement(jsonObject);
                    break;
                case "LOGIN":
                    login(jsonObject);
                    break;
                case "LOGOUT":
                    logout(jsonObject);
                    break;
                case "PAY":
                    pay(jsonObject);
                    break;
                case "EXIT":
                    exit(jsonObject);
                    break;

                case "GET_EXTEND":
                    getExtend(jsonObject);
                    break;

                case "DEVICE_NOTCH":
                    getDeviceNotch(jsonObject);
                    break;

                case "INITIATIVE_SENDER":
                    initiativeSender(jsonObject);
                    break;

                case "OTHER":
                    other(jsonObject);
                    break;
                default:
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init(JSONObject json) {
        // A missing "stated" comes back as -1, so it takes the failure branch.
        int state = getStated(json);
        if (state == 0) {
            welneVia.initSuccess();
        } else {
            try {
                // If "error" or its fields are missing, the exception is printed and neither
                // initSuccess nor initFail is called.
                JSONObject error = json.getJSONObject("error");
                int code = error.getInt("code");
                String msg = error.getString("msg");
                welneVia.initFail(code, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void acceptAgreement(JSONObject json) {
        int state = getStated(json);
        if (state == 0) {
            welneVia.acceptAgreementComplete();
        } else {
            try {
                JSONObject error = json.getJSONObject("error");
                int code = error.getInt("code");
                String msg = error.getString("msg");
                welneVia.acceptAgreementFail(code, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void login(JSONObject json) {
        int state = getStated(json);
        switch (state) {
            case 0:
                // A fresh object is built for each successful login, replacing any earlier one.
                userInfo = new UserInfo();
                try {
                    JSONObject params = json.getJSONObject("params");
                    // If a key is missing, the fields set before it are kept, the later ones are
                    // left unset, and loginComplete below still runs with this partly filled
                    // object.
                    userInfo.setIsGuest(params.getBoolean("isGuest"));
                    userInfo.setRealAuth(params.getBoolean("realAuth"));
                    userInfo.setAccountType(params.optString("accountType",""));
                    userInfo.setUserID(params.getString("userID"));
                    userInfo.setOpenId(params.getString("openId"));
                    userInfo.setToken(params.getString("token"));
                    userInfo.setMobile(params.getString("mobile"));
                    userInfo.setMobileAccount(params.getString("mobileAccount"));
                    userInfo.setDeviceId(params.getString("deviceId"));
                    userInfo.setUserName(params.getString("userName"));
                    userInfo.setExtra(params.getString("extra"));
                    userInfo.setChannelUserId(params.getString("channelUserId"));
                    userInfo.setNew(params.getBoolean("isNew"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                welneVia.loginComplete(userInfo);
                break;
            // State 1 means the user cancelled; every other non-zero value, including -1 from a
            // missing "stated", reads the "error" object.
            case 1:
                welneVia.loginCancel();
                break;
            default:
                try {
                    JSONObject error = json.getJSONObject("error");
                    int code = error.getInt("code");
                    String msg = error.getString("msg");
                    welneVia.loginFail(code, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void logout(JSONObject json) {
        int state = getStated(json);
        if (state == 0) {
            // Clearing this makes other() report is_login false from now on.
            userInfo = null;
            welneVia.logoutComplete();
        } else {
            try {
                JSONObject error = json.getJSONObject("error");
                int code = error.getInt("code");
                String msg = error.getString("msg");
                welneVia.logoutFail(code, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void pay(JSONObject json) {
        int state = getStated(json);
        // Read before the branch, so on success or cancel it is computed but not used; it falls
        // back to "" when "error" is absent.
        String msg = getMsg(json);
        if (state == 0) {
            try {
                // On success the order fields sit at the top level with snake_case keys, while
                // cancel and failure read "cpOrderID" from "params".
                String orderId = json.getString("order_id");
                String cpOrderId = json.getString("cp_order_id");
                String extra = json.getString("extra");
                welneVia.payComplete(orderId, cpOrderId, extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (state == 1) {

            try {
                JSONObject params = json.getJSONObject("params");
                String cpOrderId = params.getString("cpOrderID");
                welneVia.payCancel(cpOrderId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Falls back to -1 when "error" or its code is missing; for example {"stated":2} gives
            // payFail("", -1, "").
            int code = getCode(json);
            String cpOrderId = "";
            try {
                JSONObject params = json.getJSONObject("params");
                cpOrderId = params.getString("cpOrderID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Called even when "params" could not be read, so the failure is always reported, with
            // an empty order id if needed.
            welneVia.payFail(cpOrderId, code, msg);
        }
    }

    private void exit(JSONObject json) {
        int state = getStated(json);
        if (state == 0) {
            welneVia.exitSuccess();
        } else {
            // Both helpers tolerate a missing "error", giving exitFail(-1, "") in the worst case.
            int code = getCode(json);
            String msg = getMsg(json);
            welneVia.exitFail(code, msg);
        }
    }


    private void getExtend(JSONObject json) {

        int state = getStated(json);
        if (state == 0) {
            // The catch here takes any Exception, so an error thrown by the listener's onSuccess
            // is also only printed.
            try {
                JSONObject params = json.getJSONObject("params");
                String modName = params.getString("modName");
                JSONObject info = params.getJSONObject("info");
                // The "info" object is passed on as its JSON text rather than as a JSONObject.
                welneVia.getExtendListener().onSuccess(modName, info.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String modName = "";
            String message = "";
            try {
                JSONObject params = json.getJSONObject("params");
                modName = params.getString("modName");
                message = params.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent even if parsing failed, with "" for whatever could not be read.
            welneVia.getExtendListener().onFailed(modName, message);
        }
    }

    private void getDeviceNotch(JSONObject json) {

        int state = getStated(json);
        if (state == 0) {
            // These defaults are what the listener gets for any value that could not be read;
            // values read before a missing key keep what was read.
            boolean hasNotch = false;
            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;
            try {
                JSONObject params = json.getJSONObject("params");
                hasNotch = params.getBoolean("hasNotch");
                top = params.getInt("top");
                bottom = params.getInt("bottom");
                left = params.getInt("left");
                right = params.getInt("right");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            welneVia.getNotchListener().onSuccess(hasNotch, top, bottom, left, right);

        } else {
            String msg = getMsg(json);
            // The second argument to onFailed is always an empty string here.
            welneVia.getNotchListener().onFailed(msg, "");
        }
    }

    private void initiativeSender(JSONObject jsonObject) {
        try {
            JSONObject params = jsonObject.getJSONObject("params");
            int code = params.getInt("code");
            // Codes other than 1, 2 and 3 are ignored without any callback.
            switch (code) {
                case 1: //cp应用已被通知栏消息唤醒
                    HashMap<String, String> data = new HashMap<>();
                    JSONObject dataJsonObject = params.getJSONObject("data");
                    Iterator<String> dataKeys = dataJsonObject.keys();
                    while (dataKeys.hasNext()) {
                        String key = dataKeys.next();
                        // optString turns non-string values into their text form, so {"a":1} puts
                        // "1" under "a".
                        data.put(key, dataJsonObject.optString(key));
                    }

                    String notifyId = params.getString("notifyId");
                    welneVia.callbackNotificationClick(notifyId, data);
                    break;
                case 2:
                    String notifyToken = params.getString("notifyToken");
                    welneVia.updateFCMToken(notifyToken);
                    break;
                case 3:
                    JSONObject properties = params.getJSONObject("properties");
                    // Stored as JSON text in the public field read by CloudSender.getProperties; a
                    // later code-3 message overwrites it.
                    this.properties = properties.toString();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void other(JSONObject jsonObject) {
        try {
            JSONObject params = jsonObject.getJSONObject("params");
            int code = params.getInt("code");
            // Only code 4 is handled; any other code is read and ignored.
            if (code == 4) { //code=4 用来获取用户是否登录
                // The cast requires the manager's sender to be a CloudSender; if it is not, the
                // exception is caught below and no reply is sent.
                CloudSender cloudSender = (CloudSender) CloudGameManager.get().getSender();
                // Logged in means both a successful LOGIN has arrived since the last successful
                // LOGOUT and CloudSender.login was called after the last acceptAgreement.
                boolean isLogin = userInfo != null && cloudSender.isInvokeLogin;
                JSONObject sendJsonObject = new JSONObject();
                sendJsonObject.put("code", 4);
                sendJsonObject.put("is_login", isLogin);
                // The reply goes back on the same channel as
                // {"type":"OTHER","params":{"code":4,"is_login":...}}.
                sendMessage(putType("OTHER", sendJsonObject));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getStated(JSONObject json) {
        // -1 is the value for a missing or non-integer "stated", and every handler treats it as
        // failure.
        int state = -1;
        try {
            state = json.getInt("stated");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    private int getCode(JSONObject json) {
        // Shares -1 as its fallback with getStated, so callers cannot tell a missing code from a
        // real -1.
        int code = -1;
        try {
            JSONObject error = json.getJSONObject("error");
            code = error.getInt("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    private String getMsg(JSONObject json) {
        String msg = "";
        try {
            JSONObject error = json.getJSONObject("error");
            msg = error.getString("msg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    private void sendMessage(JSONObject jsonObject) {
        String jsonString = jsonObject.toString();
        SDKLog.i(TAG, "sendMessage:" + jsonString);
        try {
            // onSend returning false is only logged; the message is not queued or retried.
            if (!mCloudGameChannel.onSend(jsonString)) {
                SDKLog.e(TAG, "数据发送失败：" + jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject putType(String type, JSONObject jsonObject) {
        // Builds a new wrapper so the given object ends up nested under "params" instead of being
        // changed.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            // A null payload leaves out "params", giving for example {"type":"EXIT"}.
            if (jsonObject != null) {
                json.put("params", jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Null until an INITIATIVE_SENDER message with code 3 arrives; CloudSender.getProperties turns
     * null into "".
     */
    public String properties;
}
