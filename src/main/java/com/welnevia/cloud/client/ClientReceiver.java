/*
 * Turns each JSON request that arrives on the channel into one call on the Sender that
 * CloudGameManager holds at that moment, which runs it on this device. Building an instance
 * registers receive with the channel, so messages are handled from then on. A request without
 * params behaves as if params were an empty object. Order and role payloads are rebuilt field by
 * field into OrderInfo and RoleInfo. Unknown types are logged and ignored, and a JSONException on
 * any required key drops just that message with an error log.
 */
package com.welnevia.cloud.client;

import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.SDKLog;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微端（手机）侧：解析云端 CloudSender 发来的 {"type","params"} 请求，交给 ClientSender 在本机执行
 */
public class ClientReceiver implements CloudGameManager.Receiver {
    private static final String TAG = "ClientReceiver";

    public ClientReceiver(CloudGameChannel cloudGameChannel) {
        cloudGameChannel.onReceive(this::receive);
    }

    @Override
    public void receive(String data) {
        // The Sender is looked up for each message rather than kept, so whichever Sender is
        // registered when the message arrives handles it.
        CloudGameManager.Sender sender = CloudGameManager.get().getSender();
        try {
            JSONObject json = new JSONObject(data);
            JSONObject params = json.optJSONObject("params");
            // An absent or non-object params still dispatches, and every optX read then returns
            // its default. For example, a LOGIN message without params calls login(-1).
            if (params == null) {
                params = new JSONObject();
            }
            // getString throws if type is missing, and the catch below then drops the whole
            // message.
            switch (json.getString("type")) {
                case "LOGIN": sender.login(params.optInt("type", -1)); break;
                case "LOGOUT": sender.logout(params.optBoolean("isPop")); break;
                // order and role are both required. getJSONObject throws if either is absent, so
                // no pay call is made.
                case "PAY": sender.pay(orderInfo(params.getJSONObject("order")), roleInfo(params.getJSONObject("role"))); break;
                case "EXIT": sender.exit(); break;
                case "USER_CENTER": sender.userCenter(); break;
                case "CUSTOM_SERVER": sender.customServer(); break;
                case "APP_STORE_COMMENT": sender.appStoreComment(); break;
                case "OPEN_APP_STORE": sender.openAppStore(); break;
                // tp falls back to 0 and url to "" when absent.
                case "OPEN_PAGE": sender.openPage(params.optInt("tp"), params.optString("url")); break;
                case "SET_ROLE_INFO": sender.setRoleInfo(roleInfo(params.getJSONObject("role")), params.optInt("tp")); break;
                case "GET_EXTEND": sender.getExtend(params.optString("modName")); break;
                case "DEVICE_NOTCH": sender.getDeviceNotch(); break;
                case "SHOW_NOTIFICATION":
                    JSONObject notify = params.getJSONObject("notify");
                    sender.showNotification(notify.optInt("notifyId"), notify.optInt("delayed"), notify.optString("largeIconPath"),
                            notify.optString("title"), notify.optString("message"));
                    break;
                case "CANCEL_NOTIFICATION":
                    // notify_id must be an array. An entry getInt cannot read as an int throws
                    // before cancelNotification runs, so no id is cancelled.
                    JSONArray ids = params.getJSONArray("notify_id");
                    List<Integer> notifyIds = new ArrayList<>();
                    for (int i = 0; i < ids.length(); i++) {
                        notifyIds.add(ids.getInt(i));
                    }
                    sender.cancelNotification(notifyIds);
                    break;
                // eventName is required, while properties may be missing and is then passed as
                // null.
                case "TA_EVENT": sender.taEvent(params.getString("eventName"), params.optJSONObject("properties")); break;
                // The whole params object is treated as the user property set.
                case "TA_USER_SET": sender.taUserSet(params); break;
                case "TA_USER_UNSET":
                    JSONArray sets = params.getJSONArray("sets");
                    String[] keys = new String[sets.length()];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = sets.getString(i);
                    }
                    sender.taUserUnSet(keys);
                    break;
                case "TA_USER_SET_ONCE": sender.taUserSetOnce(params); break;
                case "TA_USER_ADD": sender.taUserAdd(params); break;
                case "TA_USER_DELETE": sender.taUserDelete(); break;
                // The key is spelled AccountId with a capital A, and a missing key gives "".
                case "TA_LOGIN": sender.taLogin(params.optString("AccountId")); break;
                case "TA_LOGOUT": sender.taLogout(); break;
                case "SET_BB_SUPER_PROPERTIES": sender.setBBSuperProperties(params); break;
                default:
                    SDKLog.w(TAG, "unknown type: " + data);
                    break;
            }
        } catch (JSONException e) {
            SDKLog.e(TAG, "receive: " + e.getMessage());
        }
    }

    /**
     * Each field is read with optString, so a missing key becomes "" and a number becomes its
     * text. For example, "money":6 is stored as "6".
     */
    private static OrderInfo orderInfo(JSONObject json) {
        OrderInfo order = new OrderInfo();
        order.setCpOrderId(json.optString("cpOrderId"));
        order.setItemId(json.optString("itemId"));
        order.setItemName(json.optString("itemName"));
        order.setItemDesc(json.optString("itemDesc"));
        order.setCallBackUrl(json.optString("callBackUrl"));
        order.setMoney(json.optString("money"));
        order.setCurrency(json.optString("currency"));
        order.setCoin(json.optString("coin"));
        order.setNum(json.optString("num"));
        order.setExtra(json.optString("extra"));
        order.setSign(json.optString("sign"));
        return order;
    }

    /**
     * Uses the same optString rule as orderInfo: absent keys become "" and numbers become their
     * text.
     */
    private static RoleInfo roleInfo(JSONObject json) {
        RoleInfo role = new RoleInfo();
        role.setServerId(json.optString("serverId"));
        role.setServerName(json.optString("serverName"));
        role.setRoleId(json.optString("roleId"));
        role.setRoleName(json.optString("roleName"));
        role.setRoleLevel(json.optString("roleLevel"));
        role.setVipLevel(json.optString("vipLevel"));
        role.setRolePower(json.optString("rolePower"));
        role.setServerArea(json.optString("serverArea"));
        role.setServerGroup(json.optString("serverGroup"));
        return role;
    }
}
