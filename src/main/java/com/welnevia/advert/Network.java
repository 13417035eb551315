/*
 * Builds and sends the SDK's HTTP reports: install attribution, ad events, purchase checks, role
 * data, push tokens, device launch and app config. Each public method gathers values from
 * AppConfig, DeviceInfo and DeviceHelper. It hands them to one of three builder helpers: a
 * path-based Bamboo or Zhuzi builder that carries a query-style common parameter string, or a
 * signed builder for an absolute URL. It then chains putArgs, doPost and callHttp. The only shared
 * state is matchUrl, which init sets from the dev flag and advertEvent reads, so init must run
 * before that call. Several methods choose their endpoint from the cached CPS group or the advert
 * channel and stop early when nothing matches.
 */
package com.welnevia.advert;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.welnevia.Sdk;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.utils.CpsInfoUtil;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.net.BambooHttp;
import com.selteto.common.net.HttpBuilder;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.net.SignedHttp;
import com.selteto.common.net.ZhuziHttp;
import com.selteto.common.sdkconfig.SdkRuntimeConfig;

public class Network {
    private static final String TAG = "AdvertNetwork";
    /**
     * Host used by advertEvent; it stays empty until init runs, and then the report URL would be
     * the bare path.
     */
    private static String matchUrl = "";

    /**
     * Chooses the test or production host from AppConfig's dev flag; call it once before
     * advertEvent.
     */
    public static void init() {
        if (AppConfig.getInstance().getIsDev()) {
            // 测试环境
            matchUrl = "https://accredit-test.vendor.example";
        } else {
            // 正式环境
            matchUrl = "https://accredit.vendor.example";
        }
    }

    /**
     * Joins the fields that most requests share into one key=value string separated by '&', the
     * form that setArgs and the Bamboo and Zhuzi builders take. Values are concatenated without
     * encoding. open_id is added only when non-empty and user_id only when non-zero, so an
     * anonymous device sends neither. For example, with an empty open id and user id 42 the string
     * ends with '&plat=zhuzi&user_id=42'.
     */
    public static String getCommonParams() {
        String channel = AppConfig.getInstance().getChannel();
        String params = "app_id=" + DeviceInfo.getAppId()
                + "&sdk_channel=" + DeviceInfo.getSdkChannel()
                + "&device_id=" + DeviceInfo.getDeviceId()
                + "&agent=" + DeviceInfo.getAgent()
                + "&sdk_version=2.2.324"
                + "&device_type=" + DeviceInfo.getDeviceType()
                + "&source_channel=" + AppConfig.getInstance().getSourceChannel()
                + "&media_source=" + AppConfig.getInstance().getMediaSource()
                + "&ad_position=" + AppConfig.getInstance().getAdPosition()
                + "&channel=" + channel
                + "&plat=zhuzi";
        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())) {
            params += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0) {
            params += "&user_id=" + DeviceInfo.getUserId();
        }
        return params;
    }

    /**
     * The common parameters are rebuilt from getCommonParams on each call, so they reflect the
     * open id and user id current at request time.
     */
    private static HttpBuilder.Builder createBambooBuilder(String uri) {
        return BambooHttp.createBuilder(uri, getCommonParams());
    }

    /**
     * Takes the common string from the caller so getAppConfig can pass its own variant built on
     * the channel app id.
     */
    private static HttpBuilder.Builder createZhuziBuilder(String uri, String commonParams) {
        return ZhuziHttp.createBuilder(uri, commonParams);
    }

    /**
     * Used for every endpoint given as a full URL rather than a path.
     */
    private static HttpBuilder.Builder createAbsoluteBuilder(String url) {
        return SignedHttp.createAbsoluteBuilderWithLog(url);
    }

    /**
     * 广告归因
     */
    public static void advertMatch(String packageAdPosition, Context context, HttpCallback callback) {
        // The app id sent here comes from AppConfig, unlike the channel app id used by
        // getAppConfig and roleSave.
        String appId = AppConfig.getInstance().getAppId();

        // 访问api归因接口
        String url = "";

        //广点通、磁力聚星（快手）、巨量引擎（抖音）、星图
        String cpsGroup = CpsInfoUtil.getCachedCpsInfo().getCpsGroup();
        // The endpoint depends on the cached CPS group, and for group tt also on its sub-group.
        // For example, group tt with sub-group tt goes to the legacy activate path or the
        // attribution path depending on the runtime config flag, while tt with sub-group xt goes
        // to the xingtu activate path.
        String cpsGroupSub = CpsInfoUtil.getCachedCpsInfo().getCpsGroupSub();
        if ("gdt".equals(cpsGroup)) {
            url = "https://accredit.vendor.example/gdt/activate";
        } else if ("ks".equals(cpsGroup)) {
            url = "https://accredit.vendor.example/ks/activate";
        } else if ("tt".equals(cpsGroup)) {
            if ("tt".equals(cpsGroupSub)) {
                if (SdkRuntimeConfig.get().isUseLegacyDouyinActivateEndpoint()) {
                    url = "https://accredit.vendor.example/douyin/activate";
                } else {
                    url = "https://accredit.vendor.example/oceanengine/attribution";
                }
            } else if ("xt".equals(cpsGroupSub)) {
                // 星图分支
                url = "https://accredit.vendor.example/xingtu/activate";
            }
        }
        // Any other group, or tt with another sub-group, leaves url empty. The failure then goes
        // to callback.onFail with code -1 and no request is sent; callback may be null on this
        // path.
        if (url.isEmpty()){
            Log.e(TAG, "\n\n" + "API广告归因失败，未配置归因URL" + "\n");
            if (callback != null) {
                callback.onFail(-1, "API广告归因失败，未配置归因URL");
            }
            return;
        }
        // The user agent is URI-encoded because it can contain spaces and slashes. The server's
        // answer goes straight to the caller's callback.
        createAbsoluteBuilder(url)
                .putArgs("app_id", appId)
                .putArgs("source_channel", AppConfig.getInstance().getSourceChannel())
                .putArgs("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("device_model", DeviceHelper.getDeviceModel())
                .putArgs("ua", Uri.encode(System.getProperty("http.agent")))
                .putArgs("oaid", DeviceInfo.getOaid())
                .putArgs("imei", DeviceInfo.getImei())
                .putArgs("package_ad_position", packageAdPosition)
                .putArgs("package_name", DeviceInfo.getPackageName())
                .putArgs("os", 0)
                .putArgs("distinct_id", DeviceInfo.getDistinctId())
                .doPost(callback)
                .callHttp();
    }

    /**
     * 广告事件上传-新增
     */
    public static void advertEvent(final String eventName, final int money) {
        // Depends on matchUrl from init. Success and failure are only logged, so the caller gets
        // no result.
        String url = matchUrl + "/analytics/event/report";
        createAbsoluteBuilder(url)
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("event_name", eventName)
                .putArgs("amount", money)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        Log.d(TAG, "advert api " + eventName + " success");
                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {
                        Log.d(TAG, "advert api " + eventName + " failed " + errMessage);
                    }
                })
                .callHttp();
    }

    /**
     * The matchUrl parameter hides the field of the same name; the host sent is the one passed in,
     * joined with the /device/active path. callback must be non-null because both outcomes are
     * forwarded to it unchanged.
     */
    public static void syncServerTime(String matchUrl, String deviceId, HttpCallback callback) {
        String commonParams = "device_id=" + deviceId;
        SignedHttp.createBuilder(matchUrl, "/device/active", commonParams)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {
                        callback.onFail(errCode, errMessage);
                    }
                })
                .callHttp();
    }

    /**
     * Registers a push token with the Bamboo back end together with the current open id; both
     * outcomes are ignored.
     */
    public static void pushNotificationToken(String token) {
        String url = "/pushToken/set";
        createBambooBuilder(url)
                .putArgs("token", token)
                .putArgs("open_id", DeviceInfo.getOpenId())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {

                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {

                    }
                })
                .callHttp();
    }

    /**
     * Builds the same parameter string as getCommonParams except that app_id comes from the
     * channel app id, then adds the app's version code. callback must be non-null because both
     * outcomes are forwarded to it.
     */
    public static void getAppConfig(HttpCallback callback) {
        String channel = AppConfig.getInstance().getChannel();
        String params = "app_id=" + AppConfig.getInstance().getChannelAppId()
                + "&sdk_channel=" + DeviceInfo.getSdkChannel()
                + "&device_id=" + DeviceInfo.getDeviceId()
                + "&agent=" + DeviceInfo.getAgent()
                + "&sdk_version=2.2.324"
                + "&device_type=" + DeviceInfo.getDeviceType()
                + "&source_channel=" + AppConfig.getInstance().getSourceChannel()
                + "&media_source=" + AppConfig.getInstance().getMediaSource()
                + "&ad_position=" + AppConfig.getInstance().getAdPosition()
                + "&channel=" + channel
                + "&plat=zhuzi";
        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())) {
            params += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0) {
            params += "&user_id=" + DeviceInfo.getUserId();
        }
        createZhuziBuilder("/appConfig/get", params)
                .putArgs("version", PackageHelper.getAppVersionCode())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {
                        callback.onFail(errCode, errMessage);
                    }
                })
                .callHttp();
    }

    /**
     * Hardware details are packed into one JSON string sent under properties, and device_type is
     * the literal 'android'. The server's answer goes to the caller's callback.
     */
    public static void deviceLaunch(HttpCallback callback) {
        JSONHelper props = new JSONHelper();
        props.put("oaid", DeviceInfo.getOaid());
        props.put("cpu", DeviceHelper.getCpuInfo());
        props.put("model", DeviceHelper.getDeviceModel());
        props.put("board", DeviceHelper.getBoard());
        createBambooBuilder("/ta/device/launch")
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("device_type", "android")
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("distinct_id", DeviceInfo.getDistinctId())
                .putArgs("properties", props.toString())
                .doPost(callback)
                .callHttp();
    }

    /**
     * Only advert channels gdt and tt have an order-check endpoint. For any other channel the
     * method logs and returns without invoking callback.
     */
    public static void deductPurchaseAttribution(Context context, String orderId, int money, WelneViaListener<String> callback) {
        String url = "";
        String advertChannel = AppConfig.getInstance().getAdvertChannel();
        if ("gdt".equals(advertChannel)) {
            url = "https://accredit.vendor.example/gdt/order/check";
        } else if ("tt".equals(advertChannel)) {
            url = "https://accredit.vendor.example/douyin/order/check";
        }
        if (url.isEmpty()){
            Log.e(TAG, "\n\n" + "order/check失败，未配置URL" + "\n");
            return;
        }
        // setArgs seeds the body with the common parameters before the order fields are added, and
        // open_id and user_id are put again whether or not getCommonParams included them. Success
        // maps to onComplete and failure to onError with the server's code.
        createAbsoluteBuilder(url)
                .setArgs(getCommonParams())
                .putArgs("order_id", orderId)
                .putArgs("open_id", DeviceInfo.getOpenId())
                .putArgs("user_id", DeviceInfo.getUserId())
                .putArgs("money", money)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        callback.onComplete(data);
                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {
                        callback.onError(errCode, errMessage);
                    }
                })
                .callHttp();
    }

    /**
     * server_name is URI-encoded, app_id uses the channel app id, and user_id is read from the
     * Sdk's bambooUserInfo, which must be set before this call. Results are ignored.
     */
    public static void roleSave(RoleInfo roleInfo) {
        String url = "/role/save";
        createZhuziBuilder(url, getCommonParams())
                .putArgs("role_id", roleInfo.getRoleId())
                .putArgs("server_id", roleInfo.getServerId())
                .putArgs("role_name", roleInfo.getRoleName())
                .putArgs("role_level", roleInfo.getRoleLevel())
                .putArgs("role_power", roleInfo.getRolePower())
                .putArgs("vip_level", roleInfo.getVipLevel())
                .putArgs("role_balance", roleInfo.getRoleBalance())
                .putArgs("role_gender", roleInfo.getRoleGender())
                .putArgs("role_create_time", roleInfo.getRoleCreateTime())
                .putArgs("server_name", Uri.encode(roleInfo.getServerName()))
                .putArgs("server_group", roleInfo.getServerGroup())
                .putArgs("server_area", roleInfo.getServerArea())
                .putArgs("app_id", AppConfig.getInstance().getChannelAppId())
                .putArgs("user_id", Sdk.getInstance().bambooUserInfo.getChannelUserId())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {

                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {

                    }
                })
                .callHttp();
    }

    /**
     * Reports a role entering a server to a fixed endpoint, sending the common parameters plus the
     * ids; results are ignored.
     */
    public static void roleEnter(String serverId, String roleId) {
        String url = "https://accredit.vendor.example/douyin/device/roleEnter";
        createAbsoluteBuilder(url)
                .setArgs(getCommonParams())
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("role_id", roleId)
                .putArgs("server_id", serverId)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {

                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {

                    }
                })
                .callHttp();
    }

    /**
     * orderId and money must be non-null because isEmpty is called on both. An empty string leaves
     * that field out: an event sent with orderId "" and money "" carries only the common fields,
     * app_id, device_id and event_type.
     */
    public static void sendApiAttributionEvent(String eventType, String orderId, String money) {
        // 访问api归因接口
        String url = "https://accredit.vendor.example/ks/event";
        HttpBuilder.Builder builder = createAbsoluteBuilder(url)
                .setArgs(getCommonParams())
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("event_type", eventType);
        if (!orderId.isEmpty()) {
            builder.putArgs("order_id", orderId);
        }
        if (!money.isEmpty()) {
            builder.putArgs("money", money);
        }
        // The outcome is only logged together with the event type.
        builder.doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        Log.i(TAG, "API事件上报成功：" + eventType);
                    }

                    @Override
                    public void onFail(int errCode, String errMessage) {
                        Log.i(TAG, "API事件上报失败：" + eventType);
                    }
                })
                .callHttp();
    }

}
