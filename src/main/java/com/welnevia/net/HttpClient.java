/*
 * Builds and sends the SDK's HTTP requests to the backend through BambooHttp and hands each reply
 * to an HttpCallback. Most requests start from createBuilder, which pairs a path with the shared
 * query string from getCommonParams. preOrder and reportDeepLink instead append their parameters
 * to a URL built from BambooHttp.getBaseUrl. logMulti posts to a URL the caller supplies, and
 * checkPlayTime uses a builder that adds no common params. Some callbacks are wrapped in
 * HttpBuilder.MainThreadHttpCallback, some are passed unwrapped, and some requests pass null. All
 * request values come from the arguments or from DeviceInfo, AppConfig, PackageHelper and Sdk.
 */
package com.welnevia.net;

import android.net.Uri;
import android.text.TextUtils;

import com.welnevia.Sdk;
import com.welnevia.model.BambooUserInfo;
import com.selteto.common.AppConfig;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.BambooHttp;
import com.selteto.common.net.HttpBuilder;
import com.selteto.common.net.HttpCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求接口类
 */
public class HttpClient {

    private static final String TAG = "WelneVia HttpClient";


    public static void initParams() {


    }

    /**
     * The payload is URI-encoded before it is added, while gaid is sent exactly as given.
     */
    public static void loginRecord(String gaid, String resString, HttpCallback callback) {
        createBuilder("/login")
                .putArgs("gaid", gaid)
                .putArgs("data", Uri.encode(resString))
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();


    }

    /**
     * log_message must be a JSON array of objects, each with string fields log_level and
     * log_message. A missing key or a non-array input throws JSONException out of this method
     * before any request is sent. Example: two input items give a two-element array, and each
     * element holds json_body's fields plus its own level and message.
     */
    public static void logMulti(String url, String log_message, JSONObject json_body) throws JSONException {
        JSONArray jsonArray=new JSONArray();
        JSONArray ja=new JSONArray(log_message);
        for (int i=0;i<ja.length();i++){
            JSONObject jsonObject=ja.getJSONObject(i);
            String log_level=jsonObject.getString("log_level");
            String message=jsonObject.getString("log_message");
            // 每条日志使用公共字段的独立副本
            JSONObject entry=new JSONObject(json_body.toString());
            entry.put("log_level",log_level);
            entry.put("log_message",message);
            jsonArray.put(i,entry);

        }

        // The whole array goes as one URI-encoded form value, log_write_data, with a null
        // callback, so the outcome is not reported.
        BambooHttp.createAbsoluteBuilderWithLog(url)
                .setArgs("log_write_data="+Uri.encode(jsonArray.toString()))
                .doPost(null).callHttp();
    }

    public static void reportDeepLink(String params){
        // params is appended raw after the common query string, so the caller must pass it already
        // in encoded key=value&key=value form.
        final String url = BambooHttp.getBaseUrl() + "/tg/save?" + getCommonParams()+"&"+params;
        BambooHttp.createAbsoluteBuilderWithLog(url).doPost(new HttpCallback() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFail(int code, String msg) {
                SDKLog.e(TAG, "reportDeepLink error " +code + " " + msg);
            }
        }).callHttp();

    }

    /**
     * Assembles the shared query string added to every createBuilder request. An sdk_channel of
     * "m4399" is sent as "4399". open_id is appended only when non-empty and user_id only when
     * non-zero.
     */
    public static String getCommonParams(){
        String sdkChannel = DeviceInfo.getSdkChannel();
        if ("m4399".equals(sdkChannel)) {
            sdkChannel = "4399";
        }
        String channel = AppConfig.getInstance().getChannel();
        String commonParams =
                "app_id=" + DeviceInfo.getAppId()
                        + "&sdk_channel=" + sdkChannel
                        + "&channel=" + channel
                        + "&device_id=" + DeviceInfo.getDeviceId()
                        + "&agent=" + DeviceInfo.getAgent()
                        + "&sdk_version=2.2.321"
                        + "&app_version=" + PackageHelper.getAppVersion()
                        + "&device_type=" + DeviceInfo.getDeviceType()
                        + "&source_channel=" + AppConfig.getInstance().getSourceChannel()
                        + "&media_source="+ AppConfig.getInstance().getMediaSource()
                        + "&ad_position="+ AppConfig.getInstance().getAdPosition();
        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())) {
            commonParams += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0){
            commonParams += "&user_id=" + DeviceInfo.getUserId();
        }
        return commonParams;
    }




    /**
     * 轻松创建一个HttpBuilder.Builder, 里面包含了公共参数部分
     *
     * @return
     */

    private static HttpBuilder.Builder createBuilder(String path) {
        // Every path-based request in this class goes through here, so a change to getCommonParams
        // reaches all of them.
        return BambooHttp.createBuilder(path, getCommonParams());
    }


    /**
     * The callback gets the stored value itself (the reply's "data"), "" when none is stored.
     */
    public static void getStorage(String key, HttpCallback callback) {
        createBuilder("/user/storage/get")
                .putArgs("key", Uri.encode(key))
                .doPost(new HttpBuilder.MainThreadHttpCallback(new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The reply is parsed with JSONHelper and only its "data" field is passed
                        // on.
                        callback.onSuccess(new JSONHelper(result).getString("data"));
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // Failures pass the code and message through unchanged.
                        callback.onFail(code, msg);
                    }
                }))
                .callHttp();
    }

    public static void setStorage(String key,String value, HttpCallback callback) {
        createBuilder("/user/storage/set")
                .putArgs("key", Uri.encode(key))
                .putArgs("value", Uri.encode(value))
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }


    public static void preOrder(OrderInfo order, RoleInfo roleInfo, HashMap<String, String> urlExtra, final HttpCallback callback) {
        // This sets extra on the caller's own OrderInfo, so the order keeps "" after the call.
        if (order.getExtra() == null) {
            order.setExtra("");
        }
        // Text fields such as item, server and role names, descriptions and extra are URI-encoded.
        // Ids, amounts, sign and ts are appended as their getters return them.
        StringBuilder params = new StringBuilder(getCommonParams());
        params.append("&cp_order_id=");
        params.append(order.getCpOrderId());
        params.append("&item_id=");
        params.append(order.getItemId());
        params.append("&item_name=");
        params.append(Uri.encode(order.getItemName()));
        params.append("&item_desc=");
        params.append(Uri.encode(order.getItemDesc()));
        params.append("&money=");
        params.append(order.getMoney());
        params.append("&coin=");
        params.append(order.getCoin());
        params.append("&currency=");
        params.append(order.getCurrency());
        params.append("&server_id=");
        params.append(roleInfo.getServerId());
        params.append("&server_name=");
        params.append(Uri.encode(roleInfo.getServerName()));
        params.append("&server_group=");
        params.append(Uri.encode(roleInfo.getServerGroup()));
        params.append("&server_area=");
        params.append(Uri.encode(roleInfo.getServerArea()));
        params.append("&role_id=");
        params.append(roleInfo.getRoleId());
        params.append("&role_name=");
        params.append(Uri.encode(roleInfo.getRoleName()));
        params.append("&role_level=");
        params.append(roleInfo.getRoleLevel());
        params.append("&role_power=");
        params.append(roleInfo.getRolePower());
        params.append("&vip_level=");
        params.append(roleInfo.getVipLevel());
        params.append("&extra=");
        params.append(Uri.encode(order.getExtra()));
        params.append("&sign=");
        params.append(order.getSign());
        params.append("&sub_channel=");
        params.append(AppConfig.getInstance().getChannel());
        params.append("&ts=");
        params.append(order.getTs());
        if (urlExtra != null && urlExtra.size() > 0) {
            // Each urlExtra value is encoded but its key is not. A key that matches a fixed field
            // is sent a second time.
            for (Map.Entry<String, String> entry : urlExtra.entrySet()) {
                params.append("&" + entry.getKey() + "=" + Uri.encode(entry.getValue()));
            }
        }

        // notify_url is always sent: encoded when a callback URL is set, otherwise with an empty
        // value.
        if (order.getCallBackUrl()!= null && order.getCallBackUrl().length()>0){
            params.append("&notify_url=").append(Uri.encode(order.getCallBackUrl()));
        }else {
            params.append("&notify_url=");
        }

        final String url = BambooHttp.getBaseUrl() + "/order/create";
        // The full parameter string becomes the request body, and the caller's callback is passed
        // unwrapped.
        BambooHttp.createAbsoluteBuilderWithLog(url).setArgs(params.toString()).doPost(callback).callHttp();

    }

    public static void orderQuery( String order_id, HttpCallback callback) {
        createBuilder("/order/query")
                .putArgs("order_id", order_id)
                .doPost(callback)
                .callHttp();
    }

    /**
     * The request is sent with a null callback, so success or failure never reaches the caller.
     */
    public static void sendRoleInfo(RoleInfo info, int type) {
        createBuilder("/role/info")
                .putArgs("type", type)
                .putArgs("server_id", info.getServerId())
                .putArgs("server_name", Uri.encode(info.getServerName()))
                .putArgs("role_id", info.getRoleId())
                .putArgs("role_name", Uri.encode(info.getRoleName()))
                .putArgs("role_level", info.getRoleLevel())
                .putArgs("vip_level", info.getVipLevel())
                .putArgs("role_power", info.getRolePower())
                .doPost(null)
                .callHttp();
    }


    public static void loginInherit(String inherit_id, HttpCallback callback) {
        createBuilder("/user/inherit")
                .putArgs("inherit_id", inherit_id)
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    public static void checkPlayTime(HttpCallback callback){
        // The builder adds no common params, so only the arguments listed here are sent.
        BambooHttp.createPathBuilderWithLogNoCommonParams("/user/playLog/get")
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("sdk_channel", "huawei")
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("channel","zhuzi")
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback)).callHttp();

    }

    public static void checkFeedbackMessage(String token,HttpCallback callback){
        createBuilder("/customer/complaint/home")
                .putArgs("token",token)
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback)).callHttp();
    }

    public static void userErase(HttpCallback callback) {
        BambooUserInfo bambooUserInfo = Sdk.getInstance().getBambooUserInfo();
        // When no user is cached, the callback fails at once with -1 and no request is made.
        if (bambooUserInfo==null){
            callback.onFail(-1,"获取用户信息失败，请退出重试");
            return;
        }
        String sdkChannel = DeviceInfo.getSdkChannel();
        // 对齐4399渠道
        if ("m4399".equals(sdkChannel)) {
            sdkChannel = "4399";
        }
        UserInfo userInfo = Sdk.getInstance().channelAdapter.mUserInfo;
        // This check runs after the 4399 mapping. An account type containing "qq" or "wechat"
        // therefore replaces sdkChannel whatever the device channel was.
        if (userInfo != null && userInfo.getAccountType() != null){
            String accountType = userInfo.getAccountType();
            if (accountType.contains("qq") || accountType.contains("wechat")){
                //[特殊处理] QQ、微信账号使用账号类型作为渠道
                sdkChannel = accountType;
            }
        }

        // The sdk_channel put here carries the value computed above, which can differ from the one
        // in the common query string.
        createBuilder("/user/erase")
                .putArgs("app_id", DeviceInfo.getAppId())
                .putArgs("sdk_channel", sdkChannel)
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("agent", DeviceInfo.getAgent())
                .putArgs("sdk_version", "2.2.321")
                .putArgs("device_type", DeviceInfo.getDeviceType())
                .putArgs("source_channel", AppConfig.getInstance().getSourceChannel())
                .putArgs("media_source", AppConfig.getInstance().getMediaSource())
                .putArgs("ad_position", AppConfig.getInstance().getAdPosition())
                .putArgs("channel_user_id", bambooUserInfo.getChannelUserId())
                .putArgs("user_id", bambooUserInfo.getUserId())
                .putArgs("open_id",bambooUserInfo.getOpenId())
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    public static void checkVersion(HttpCallback httpCallback){
        // Sends the package name and version code, with the callback passed unwrapped.
        createBuilder("/app/upgrade/do")
                .putArgs("bundle_id",PackageHelper.getPackageName())
                .putArgs("version_id",PackageHelper.getAppVersionCode())
                .doPost(httpCallback)
                .callHttp();
    }

}
