/*
 * Carries the game's SDK requests to the remote side by wrapping each one as {"type": ...,
 * "params": ...} and writing the JSON text to the cloud channel. Results are not returned here:
 * they arrive later as messages handled by CloudReceive. init and acceptAgreement are answered at
 * once on the WelneVia singleton without sending anything, and a few getters answer locally from
 * configuration, a fixed value or system memory data. The isInvokeLogin flag and
 * CloudReceive.properties are state shared with the receiver.
 */
package com.welnevia.cloud.cloud;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.welnevia.WelneVia;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSender implements CloudGameManager.Sender {

    private static final String TAG = "CloudSender";

    private final WelneVia welneVia = WelneVia.getInstance();

    public CloudGameChannel mCloudGameChannel;
    /**
     * Package-private so CloudReceive.other can read it; true after login() and false again after
     * acceptAgreement().
     */
    boolean isInvokeLogin;

    public CloudSender(CloudGameChannel cloudGameChannel) {
        this.mCloudGameChannel = cloudGameChannel;
    }

    @Override
    public void init() {
        // No message is sent; the callback fires at once.
        welneVia.initSuccess();
    }

    @Override
    public void acceptAgreement(boolean isChecked) {
        isInvokeLogin = false;
        // Resets the login flag, so a later is_login query stays false until login() is called
        // again.
        welneVia.acceptAgreementComplete();
    }

    @Override
    public void login(int type) {
        isInvokeLogin = true;
        // Produces {"type":"LOGIN","params":{"type":<type>}}; the outcome arrives as a LOGIN
        // message in CloudReceive.
        JSONHelper jsonHelper = new JSONHelper();
        jsonHelper.put("type", type);
        sendMessage(putType("LOGIN", jsonHelper.jsonObject()));
    }

    @Override
    public void logout(boolean isPop) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isPop", isPop);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessage(putType("LOGOUT", jsonObject));
    }

    @Override
    public void pay(OrderInfo orderInfo, RoleInfo roleInfo) {
        // A null order or role is reported through payFail with an empty order id and code -1, and
        // nothing is sent.
        if (orderInfo == null) {
            welneVia.payFail("", -1, "订单数据为空");
            return;
        }

        if (roleInfo == null) {
            welneVia.payFail("", -1, "角色数据为空");
            return;
        }

        // Any exception while building the payload is printed and no PAY message goes out, so no
        // payment callback follows.
        try {
            JSONObject orderInfoJson = new JSONObject();
            orderInfoJson.put("cpOrderId", orderInfo.getCpOrderId());
            orderInfoJson.put("itemId", orderInfo.getItemId());
            orderInfoJson.put("itemName", orderInfo.getItemName());
            orderInfoJson.put("itemDesc", orderInfo.getItemDesc());
            orderInfoJson.put("callBackUrl", orderInfo.getCallBackUrl());
            orderInfoJson.put("money", orderInfo.getMoney());
            orderInfoJson.put("currency", orderInfo.getCurrency());
            orderInfoJson.put("coin", orderInfo.getCoin());
            orderInfoJson.put("num", orderInfo.getNum());
            orderInfoJson.put("extra", orderInfo.getExtra());
            orderInfoJson.put("sign", orderInfo.getSign());

            JSONObject roleInfoJson = new JSONObject();
            roleInfoJson.put("serverId", roleInfo.getServerId());
            roleInfoJson.put("serverName", roleInfo.getServerName());
            roleInfoJson.put("roleId", roleInfo.getRoleId());
            roleInfoJson.put("roleName", roleInfo.getRoleName());
            roleInfoJson.put("roleLevel", roleInfo.getRoleLevel());
            roleInfoJson.put("vipLevel", roleInfo.getVipLevel());
            roleInfoJson.put("rolePower", roleInfo.getRolePower());
            roleInfoJson.put("serverArea", roleInfo.getServerArea());
            roleInfoJson.put("serverGroup", roleInfo.getServerGroup());

            JSONObject payParams = new JSONObject();
            // The payload nests the two objects, giving params.order and params.role on the wire.
            payParams.put("order", orderInfoJson);
            payParams.put("role", roleInfoJson);

            sendMessage(putType("PAY", payParams));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void exit() {
        sendMessage(putType("EXIT", null));
    }

    @Override
    public void userCenter() {
        sendMessage(putType("USER_CENTER", null));
    }

    @Override
    public void customServer() {
        sendMessage(putType("CUSTOM_SERVER", null));
    }

    @Override
    public void appStoreComment() {
        sendMessage(putType("APP_STORE_COMMENT", null));
    }

    @Override
    public void openAppStore() {
        sendMessage(putType("OPEN_APP_STORE", null));
    }

    @Override
    public void openPage(int type, String url) {
        JSONObject json = new JSONObject();
        try {
            // The page type travels under the short key "tp", the same key setRoleInfo uses for
            // its type.
            json.put("tp", type);
            json.put("url", url);
            this.sendMessage(putType("OPEN_PAGE", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setRoleInfo(RoleInfo roleInfo, int type) {
        // A null roleInfo throws inside this try, so the exception is printed and nothing is sent.
        try {
            JSONObject roleInfoJson = new JSONObject();
            roleInfoJson.put("serverId", roleInfo.getServerId());
            roleInfoJson.put("serverName", roleInfo.getServerName());
            roleInfoJson.put("roleId", roleInfo.getRoleId());
            roleInfoJson.put("roleName", roleInfo.getRoleName());
            roleInfoJson.put("roleLevel", roleInfo.getRoleLevel());
            roleInfoJson.put("vipLevel", roleInfo.getVipLevel());
            roleInfoJson.put("rolePower", roleInfo.getRolePower());
            roleInfoJson.put("serverArea", roleInfo.getServerArea());
            roleInfoJson.put("serverGroup", roleInfo.getServerGroup());

            JSONObject params = new JSONObject();
            params.put("role", roleInfoJson);
            params.put("tp", type);
            this.sendMessage(putType("SET_ROLE_INFO", params));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void getExtend(String modName) {
        try {
            JSONObject params = new JSONObject();
            params.put("modName", modName);
            sendMessage(putType("GET_EXTEND", params));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getDeviceNotch() {
        sendMessage(putType("DEVICE_NOTCH", null));
    }

    @Override
    public void showNotification(int notifyId, int delayed, String largeIconPath, String title, String message) {
        try {
            JSONObject notify = new JSONObject();
            notify.put("notifyId", notifyId);
            notify.put("delayed", delayed);
            notify.put("largeIconPath", largeIconPath);
            notify.put("title", title);
            notify.put("message", message);

            JSONObject params = new JSONObject();
            params.put("notify", notify);
            sendMessage(putType("SHOW_NOTIFICATION", params));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelNotification(List<Integer> notifyIds) {
        try {
            JSONObject json = new JSONObject();
            // The list is sent as a JSON array under "notify_id"; an empty list sends an empty
            // array.
            json.put("notify_id", new JSONArray(notifyIds));
            sendMessage(putType("CANCEL_NOTIFICATION", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {
        try {
            JSONObject params = new JSONObject();
            params.put("eventName", eventName);
            params.put("properties", properties);
            sendMessage(putType("TA_EVENT", params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taUserSet(JSONObject properties) {
        // The caller's object becomes "params" directly; a null argument sends the message with no
        // "params".
        sendMessage(putType("TA_USER_SET", properties));
    }

    @Override
    public void taUserUnSet(String[] keyList) {
        // A null array sends nothing, while an empty one still sends an empty "sets" array.
        if (keyList == null) return;
        JSONArray sets = new JSONArray();
        for (String key : keyList) {
            sets.put(key);
        }

        try {
            JSONObject params = new JSONObject();
            params.put("sets", sets);
            sendMessage(putType("TA_USER_UNSET", params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taUserSetOnce(JSONObject properties) {
        sendMessage(putType("TA_USER_SET_ONCE", properties));
    }

    @Override
    public void taUserAdd(JSONObject properties) {
        sendMessage(putType("TA_USER_ADD", properties));
    }

    @Override
    public void taUserDelete() {
        sendMessage(putType("TA_USER_DELETE", null));
    }

    @Override
    public void taLogin(String userId) {
        try {
            JSONObject params = new JSONObject();
            // The id goes out under the key "AccountId", not "userId".
            params.put("AccountId", userId);
            sendMessage(putType("TA_LOGIN", params));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taLogout() {
        sendMessage(putType("TA_LOGOUT", null));
    }

    @Override
    public String getAppId() {
        return AppConfig.getInstance().getAppId();
    }

    @Override
    public int getDeviceLevel() {
        // Always the high level; no device check is made.
        return DeviceHelper.DEVICE_LEVEL_HIGH;
    }

    public int getProcessMemory() {

        // Asks the system for memory data on this process only, by its own pid.
        Debug.MemoryInfo[] memInfo = ((ActivityManager) Common.get().getContext().getSystemService(Context.ACTIVITY_SERVICE)).getProcessMemoryInfo(new int[]{Process.myPid()});
        if (memInfo.length > 0) {
            // Total PSS is given in kilobytes, so dividing by 1024 gives megabytes; 204800 kB
            // gives 200.
            return memInfo[0].getTotalPss() / 1024;
        }
        return 0;
    }

    private void sendMessage(JSONObject jsonObject) {
        // putType never returns null, so this check only guards direct calls with null.
        if (jsonObject == null) {
            SDKLog.e(TAG, "jsonObject Empty");
            return;
        }
        String jsonString = jsonObject.toString();
        SDKLog.i(TAG, "sendMessage:" + jsonString);
        try {
            // Exceptions from the channel are caught and printed, so a failed send never reaches
            // the caller.
            if (!mCloudGameChannel.onSend(jsonString)) {
                SDKLog.e(TAG, "数据发送失败：" + jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getProperties() {
        // The cast requires the manager's receiver to be a CloudReceive; the value comes from its
        // last INITIATIVE_SENDER code-3 message.
        CloudReceive cloudReceive = (CloudReceive) CloudGameManager.get().getReceiver();
        // Returns "" rather than null when no properties have arrived yet.
        return cloudReceive.properties == null ? "" : cloudReceive.properties;
    }

    @Override
    public void setBBSuperProperties(JSONObject properties) {
        sendMessage(putType("SET_BB_SUPER_PROPERTIES", properties));
    }


    /**
     * Same wrapping as CloudReceive.putType: a null payload leaves out "params", so exit() sends
     * {"type":"EXIT"}.
     */
    private JSONObject putType(String type, JSONObject jsonObject) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            if (jsonObject != null) {
                json.put("params", jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
