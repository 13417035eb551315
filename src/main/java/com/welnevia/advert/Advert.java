/*
 * Fans analytics and attribution calls out to one ThinkingAnalytics instance and to a list of
 * attribution modules that implement the same AdvertInterface. attachBaseContext builds that
 * module list from configuration and the cached cps group, and most later calls walk the list, so
 * it has to run first. The analytics instance, notification and consent-dependent setup only come
 * into being inside acceptAgreement; before that, the ta* forwarders skip analytics and reach only
 * the modules. taEvent is the hub: it renames some events, replays cached login events after
 * midnight, forwards to the modules, turns selected events into attribution reports (purchases go
 * through order polling and a server deduction step), and tracks the event in ThinkingAnalytics
 * last.
 */
package com.welnevia.advert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import cn.thinkingdata.analytics.TDFirstEvent;
import cn.thinkingdata.analytics.TDPresetProperties;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.welnevia.AdvertInterface;
import com.welnevia.BambooAnalytics;
import com.welnevia.advert.helper.AdvertLifecycleHelper;
import com.welnevia.advert.helper.CpsInfoData;
import com.welnevia.advert.helper.NativeCrashTaReporter;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.model.BBPresetProperties;
import com.welnevia.net.HttpClient;
import com.welnevia.utils.CpsInfoUtil;
import com.welnevia.utils.OptionalAdvertLoader;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.AppConfig;
import com.selteto.common.BambooTask;
import com.selteto.common.Common;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.helper.TimeHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.net.HttpCallback;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Advert implements AdvertInterface {

    /**
     * Public preference file name; acceptAgreement stores the AcceptAgreement flag in it and
     * roleSetOnce reads the cached advert_match JSON from it.
     */
    public static final String SP_NAME = "zhuzi_game_sdk";
    private static final String TAG = "AdvertCN";
    private static final String DASIGNAL_PURCHASE_CHAIN_TAG = "DASIGNAL_PURCHASE_CHAIN";
    /**
     * Order polling waits 2000 ms between queries; with retryCount starting at 0 and a limit of
     * 10, an order that never reaches a success state is queried 11 times, about 20 seconds of
     * delays, before deductPurchaseAttribution runs anyway.
     */
    private static final long ORDER_QUERY_RETRY_DELAY_MS = 2000L;
    private static final int ORDER_QUERY_MAX_RETRY = 10;

    /**
     * Set in init; while null, tickRetention, crossDayEvent and setCrossDay do nothing and
     * deductPurchaseAttribution falls back to the Common context.
     */
    private Context appContext;
    /**
     * Created in acceptAgreement; every ta* forwarder checks it for null, so calls made earlier
     * still reach the modules.
     */
    private ThinkingAnalyticsSDK mThinkingAnalytics;
    /**
     * Built once by the first acceptAgreement and reused by later calls; after the analytics
     * instance exists it also gains ta_distinct_id, and its text is sent to advertListener as the
     * Referrer value.
     */
    private JSONHelper initProperties;
    private AdvertListener advertListener;
    /**
     * Ordered module list filled in attachBaseContext; every forwarder dispatches in insertion
     * order.
     */
    private ArrayList<AdvertInterface> advertInterfaceArrayList;
    /**
     * Zone resolved lazily from getZhuziTimeZone, and the last day in that zone that the cross-day
     * logic recorded in memory.
     */
    private TimeZone timeZone;
    private String curEventDay;
    /**
     * Latest properties of bamboo_account_login and bamboo_role_enter, at most one entry per name;
     * a newer event of the same name replaces the older one, and crossDayEvent replays them.
     */
    private final HashMap<String, JSONObject> eventMap = new HashMap<>();
    /**
     * Addiction rule: event name plus an optional field name and value. An empty event name turns
     * matching off in taEvent; loadAppConfig fills these from cache or server.
     */
    private String addictionEventName = "", addictionFieldName = "", addictionFieldValue = "";
    /**
     * Set at the start of acceptAgreement, before its background task runs, and read by
     * lifecycleHelper through the callback below.
     */
    private boolean mIsAcceptAgreement;
    /**
     * Ad position handed to lifecycleHelper; it stays empty unless the advert channel is package
     * or an attribution's initChannel returns one.
     */
    private String packageAdPosition = "";
    /**
     * Backend for sendActive and sendEvent; it is assigned only in deprecatedInitAttribution, and
     * while it is null the attribution branches in advertAttribute and activeAttribution are
     * skipped.
     */
    private BambooAttribution bambooAttribution;
    private BambooNotification notification;
    /**
     * Kept so acceptAgreement can attach it to the notification it creates, whichever of the two
     * calls happens first.
     */
    private FCMNotificationListener notificationListener;
    /**
     * The helper's callbacks route back into this instance, so helper events pass through the
     * whole taEvent pipeline and its set-once properties reach the modules too.
     */
    private final AdvertLifecycleHelper lifecycleHelper = new AdvertLifecycleHelper(new AdvertLifecycleHelper.Callback() {
        @Override
        public void taEvent(String eventName, JSONObject properties) {
            Advert.this.taEvent(eventName, properties);
        }

        @Override
        public void taUserSetOnce(JSONObject properties) {
            Advert.this.taUserSetOnce(properties);
        }

        @Override
        public boolean isAcceptAgreement() {
            return Advert.this.mIsAcceptAgreement;
        }
    });


    /**
     * Starts native crash caching before anything else, independent of analytics, then forwards to
     * every module; the loop has no null check, so attachBaseContext must already have built the
     * list. Under API attribution on Android Q or newer it loads a native library unless the
     * source channel contains one of the listed substrings; a link error or any other exception
     * there is only logged and startup continues.
     */
    @Override
    public void applicationCreate(Context context, AdvertListener listener) {
        advertListener = listener;
        // 原生 Crash 上报前缓存，不依赖 TD 初始化。
        NativeCrashTaReporter.init(context);

        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.applicationCreate(context, listener);
        }


        if (AdvertHelper.isApiAttribution()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d(TAG, "loadLibrary msaoaidsec ");
                try {
                    String sourceChannel = AppConfig.getInstance().getSourceChannel();
                    if (sourceChannel.contains("cn_bl") || sourceChannel.contains("bilibili") || sourceChannel.contains("samsung") || sourceChannel.contains("sanxiang")) {
                        // 这些渠道不加载 msaoaidsec
                    } else {
                        System.loadLibrary("msaoaidsec");
                    }

                } catch (UnsatisfiedLinkError e) {
                    SDKLog.w(TAG, "loadLibrary msaoaidsec failed: " + e.getMessage());
                } catch (Exception e) {
                    SDKLog.w(TAG, "loadLibrary msaoaidsec failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the module list, so it must run before every method that walks
     * advertInterfaceArrayList. CpsInfoUtil is initialized first because its cached cps group
     * picks the channel modules: tt adds two optional ones, gdt one, ks none, and any other group
     * whatever addReyunAdvertIfConfigured adds. Modules tied to non-empty configuration keys come
     * first and the reflectively loaded huawei module last, which fixes the dispatch order
     * everywhere else.
     */
    @Override
    public void attachBaseContext(Context context) {
        CpsInfoUtil.init(context);
        advertInterfaceArrayList = new ArrayList<>(4);
        // 实例化多个第三方归因SDK
        String adjust = AppConfig.getInstance().getAdjustToken();
        if (adjust != null && !adjust.isEmpty()) {
            advertInterfaceArrayList.add(new AdjustAdvert());
        }
        String af = AppConfig.getInstance().getAppsflyerDevKey();
        if (af!=null && !af.isEmpty()){
            advertInterfaceArrayList.add(new AFAdvert());
        }
        OptionalAdvertLoader.addBytedanceDataLinkAdvert(advertInterfaceArrayList);

        // Group read from the cache that CpsInfoUtil.init filled just above.
        String channel = CpsInfoUtil.getCachedCpsInfo().getCpsGroup();
        if ("tt".equals(channel)) {
            OptionalAdvertLoader.addOptionalAdvert(advertInterfaceArrayList, "com.welnevia.advert.bytedance.BytedanceAdvert");
            OptionalAdvertLoader.addReyunAdvertIfAllowed(context, advertInterfaceArrayList);
        } else if ("gdt".equals(channel)) {
            OptionalAdvertLoader.addOptionalAdvert(advertInterfaceArrayList, "com.welnevia.advert.tencent.GdtAdvert");
        } else if ("ks".equals(channel)) {
            // 快手不额外加入归因模块
        } else {
            OptionalAdvertLoader.addReyunAdvertIfConfigured(advertInterfaceArrayList);
        }

        // Loaded by name so the class need not be packaged; when it is absent the exception is
        // printed and the list simply lacks it.
        if ("huawei".equals(AppConfig.getInstance().getSdkChannel())) {
            try {
                AdvertInterface huawei = (AdvertInterface) Class.forName("com.welnevia.huawei.HuaweiAnalytics").newInstance();
                advertInterfaceArrayList.add(huawei);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
        }

        // Modules get attachBaseContext only after the whole list is built, so none of them runs
        // before the others are chosen.
        if (advertInterfaceArrayList != null && advertInterfaceArrayList.size() > 0) {
            for (AdvertInterface advertInterface : advertInterfaceArrayList) {
                advertInterface.attachBaseContext(context);
            }
        }
    }


    /**
     * Stores the application context used by retention, cross-day and deduction logic. The
     * permission lifecycle callback is registered only on Android Q or lower and only while
     * READ_PHONE_STATE is not yet granted.
     */
    @Override
    public void init(Context context, WelneViaListener<Void> listener) {
        SDKLog.i(TAG, "INIT Version:2.2.200");
        appContext = context;
        // 声明周期回调监听
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Common.get().registerLifecycleCallback(new AdvertActivityLifecycle());
            }
        }
        // The listener completes before the modules start, and the same listener is then handed to
        // every module, so it can receive further callbacks from them.
        listener.onComplete(null);

        if (advertInterfaceArrayList != null && advertInterfaceArrayList.size() > 0) {
            for (AdvertInterface advertInterface : advertInterfaceArrayList) {
                advertInterface.init(context, listener);
            }
        }
    }


    /**
     * Updates an existing notification immediately; otherwise the field lets acceptAgreement
     * attach it when the notification is created.
     */
    @Override
    public void setFCMNotificationListener(FCMNotificationListener fcmNotificationListener) {
        notificationListener = fcmNotificationListener;
        if (notification != null) {
            notification.setNotificationListener(fcmNotificationListener);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.setFCMNotificationListener(fcmNotificationListener);
        }
    }


    /**
     * Advert and Attribution
     */
    @Deprecated
    private void deprecatedInitAttribution(final Activity activity) {
        // Runs once per instance. For the tt advert channel it either adds a ReyunAdvert module
        // (hum channel contains xt or zb and a se app id is set) or picks a class name; gdt picks
        // a class name; ks creates an ApiAttribution. A non-empty hum channel is also published as
        // the bytedance_channel super property.
        if (bambooAttribution == null) {
            // 获取当前的广告投放渠道
            String adChannel = AppConfig.getInstance().getAdvertChannel();
            // 获取字节跳动的类型
            String channel = CpsInfoUtil.getHumChannelByReflection(activity);
            if (!channel.isEmpty()) {
                JSONHelper properties = new JSONHelper();
                properties.put("bytedance_channel", channel);
                BambooAnalytics.get().setBBSuperProperties(properties.jsonObject());
            }
            String className = "";
            if (adChannel.equals("tt")) {
                if (channel.contains("xt") || channel.contains("zb")) {
                    String seApp = AppConfig.getInstance().getSeAppId();
                    if (seApp != null && !seApp.isEmpty()) {
                        advertInterfaceArrayList.add(new ReyunAdvert());
                    }
                } else {
                    className = "com.welnevia.bytedance.BytedanceAttribution";
                }
            } else if (adChannel.equals("gdt")) {
                className = "com.welnevia.tencent.TencentAttribution";
            } else if (adChannel.equals("ks")) {
                bambooAttribution = new ApiAttribution();
            }

            try {
                // Length above 1 covers every non-empty name; a class that fails to load leaves
                // bambooAttribution null, which also skips initChannel below.
                if (className.length() > 1) {
                    bambooAttribution = (BambooAttribution) Class.forName(className).newInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bambooAttribution != null) {
                try {
                    // The channel's ad position becomes packageAdPosition, later passed to
                    // lifecycleHelper; an exception keeps the previous value.
                    packageAdPosition = bambooAttribution.initChannel(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void initAttribution(final Activity activity) {

    }

    /**
     * Does nothing until an attribution backend exists; the state string returned by sendActive is
     * reported as sdk_attribution_active.
     */
    @Override
    public void activeAttribution(Activity activity) {
        // 激活
        if (bambooAttribution != null) {
            String stated = bambooAttribution.sendActive(activity, AppConfig.getInstance().isLogDebug());
            JSONHelper properties = new JSONHelper();
            properties.put("stated", stated);
            taEvent("sdk_attribution_active", properties.jsonObject());
        }
    }


    /**
     * 同意政策声明后 调用此函数 开始初始化TD相关
     */
    @Override
    public void acceptAgreement(final Activity activity, WelneViaListener<Void> listener) {
        // The flag is set on the calling thread; the rest runs as a BambooTask in three guarded
        // stages: analytics and attribution setup, notification setup, then the Referrer callback
        // and the stored consent flag. A failure in one stage is logged and the next still runs.
        // The caller's listener completes in finally, and only afterwards do the modules get their
        // own acceptAgreement, each isolated so one failing module does not stop the rest.
        SDKLog.i(TAG, "acceptAgreement: ");

        mIsAcceptAgreement = true;
        Context applicationContext = activity.getApplicationContext();

        AppConfig.getInstance().getChannelFromLocal(applicationContext);
        BambooTask.addATask(() -> {
            try {
                // 初始化Bamboo的工具类
                Common.get().init(applicationContext);
                // 初始化网络请求工具类
                Network.init();
                String sourceChannel = AppConfig.getInstance().getSourceChannel();
                String mediaSource = AppConfig.getInstance().getMediaSource();
                String adPosition = AppConfig.getInstance().getAdPosition();

                try {
                    // 需要初始化的属性们
                    if (initProperties == null) {
                        initProperties = new JSONHelper();
                        initProperties.put("source_channel", sourceChannel);
                        initProperties.put("media_source", mediaSource);
                        initProperties.put("ad_position", adPosition);
                        initProperties.put("channel", AppConfig.getInstance().getChannel());

                        CpsInfoUtil.appendCpsInitProperties(applicationContext, initProperties);

                        // 云游戏安装包公共参数
                        if("CloudFullPackage".equals(AppConfig.getInstance().getPackageType())){
                            initProperties.put("cloud_full_package", 1);
                        }
                    }

                    // 初始化TD收集工具
                    mThinkingAnalytics = AdvertHelper.initThinkingAnalytics(applicationContext, initProperties.jsonObject());
                    // ta_distinct_id is added only after initialization, so it is missing from the
                    // properties the analytics instance was built with but present in the Referrer
                    // text sent to advertListener.
                    if (mThinkingAnalytics != null) {
                        String taDistinctId = mThinkingAnalytics.getDistinctId();
                        initProperties.put("ta_distinct_id", taDistinctId);
                        DeviceInfo.setDeviceIds(mThinkingAnalytics.getDeviceId(), taDistinctId);
                        // 原生 Crash 上报缓存在 TD 首次可用后补发。
                        NativeCrashTaReporter.flush(applicationContext, mThinkingAnalytics);
                        JSONHelper jsonHelper = new JSONHelper();
                        jsonHelper.put("channel", AppConfig.getInstance().getChannel());
                        taUserSet(jsonHelper.jsonObject());
                    }
                    // Runs even when the analytics instance could not be created, since only the
                    // block above depends on it.
                    Common.get().acceptAgreement();
                    // 加载应用配置
                    if (AppConfig.getInstance().getSdkChannel().equals("zhuzi")) {
                        loadAppConfig();
                    }
                    JSONHelper jsonHelper = new JSONHelper();
                    jsonHelper.put("ads_os", 0);
                    // package 形式记录广告位
                    if (AppConfig.getInstance().getAdvertChannel().equals("package")) {
                        jsonHelper.put("ba_ad_position", adPosition);
                        // Only the package advert channel sets the ad position here; other
                        // channels leave packageAdPosition as it was.
                        packageAdPosition = adPosition;
                    }

                    taUserSetOnce(jsonHelper.jsonObject());
                    // Marks today as handled so events right after consent do not trigger a
                    // cross-day replay the same day.
                    this.setCrossDay();
                    // Device activation goes through lifecycleHelper with the ad position resolved
                    // above, empty unless the package channel or an attribution filled it.
                    lifecycleHelper.activeByDeviceId(activity, applicationContext, packageAdPosition);
                } catch (Throwable throwable) {
                    SDKLog.w(TAG, "advert attribution init failed, continue acceptAgreement: " + throwable);
                    throwable.printStackTrace();
                }

                try {
                    // 开启通知
                    notification = new BambooNotification();
                    notification.init(applicationContext);
                    if (notificationListener != null) {
                        notification.setNotificationListener(notificationListener);
                    }
                } catch (Throwable throwable) {
                    SDKLog.w(TAG, "notification init failed after acceptAgreement: " + throwable);
                    throwable.printStackTrace();
                }

                try {
                    // 接口回掉初始化完成
                    if (advertListener != null) {
                        // Falls back to an empty JSON object text when the first stage failed
                        // before initProperties was built.
                        String referrer = initProperties == null ? "{}" : initProperties.toString();
                        advertListener.onComplete("Referrer", referrer);
                    }

                    // 本地存储同意政策条款
                    activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean("AcceptAgreement", true).apply();
                    // The crash reporter learns about consent first, then flushes again;
                    // mThinkingAnalytics can still be null here when the first stage failed.
                    NativeCrashTaReporter.onPrivacyAgreed();
                    NativeCrashTaReporter.flush(applicationContext, mThinkingAnalytics);
                } catch (Throwable throwable) {
                    SDKLog.w(TAG, "post acceptAgreement analytics failed: " + throwable);
                    throwable.printStackTrace();
                }
                SDKLog.i(TAG, "Advert AcceptAgreement Done");
            } finally {
                // Completes whether or not any stage threw.
                if (listener != null) {
                    listener.onComplete(null);
                }
            }
            // The shared listener only logs module errors and ignores success, so module outcomes
            // never reach the caller.
            if (advertInterfaceArrayList != null) {
                WelneViaListener<Void> optionalListener = new WelneViaListener<Void>() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        SDKLog.w(TAG, "optional advert acceptAgreement callback failed: code=" + errorCode + ", msg=" + errorMessage);
                    }

                    @Override
                    public void onComplete(Void result) {
                    }
                };
                for (AdvertInterface advertInterface : advertInterfaceArrayList) {
                    if (advertInterface == null) {
                        continue;
                    }
                    try {
                        advertInterface.acceptAgreement(activity, optionalListener);
                    } catch (Throwable throwable) {
                        SDKLog.w(TAG, "optional advert acceptAgreement failed: "
                                + advertInterface.getClass().getName() + ", error=" + throwable);
                        throwable.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * With isLoadConfig true the rule comes from values an earlier fetch cached; otherwise it is
     * fetched. A present key is assigned even when empty, but only non-empty values are cached, so
     * an empty server value turns matching off for this run while keeping the cached rule for
     * later. On failure the fields keep their values, empty by default, leaving matching off.
     */
    private void loadAppConfig() {
        if (AdvertHelper.isLoadConfig()) {
            addictionEventName = SPHelper.get("addiction_name", "");
            addictionFieldName = SPHelper.get("addiction_field", "");
            addictionFieldValue = SPHelper.get("addiction_value", "");
        } else {
            Network.getAppConfig(new HttpCallback() {
                @Override
                public void onSuccess(String jsonString) {
                    JSONHelper jsonHelper = new JSONHelper(jsonString).getJSONObject("data");
                    if (jsonHelper.has("checkAgreement")) {
                        // checkAgreement is cached for other readers; this class does not read it
                        // back.
                        SPHelper.save("checkAgreement", jsonHelper.getInt("checkAgreement", 0));
                    }
                    if (jsonHelper.has("addiction_name")) {
                        addictionEventName = jsonHelper.getString("addiction_name");
                        if (!addictionEventName.isEmpty()) {
                            SPHelper.save("addiction_name", addictionEventName);
                        }
                    }
                    if (jsonHelper.has("addiction_field")) {
                        addictionFieldName = jsonHelper.getString("addiction_field");
                        if (!addictionFieldName.isEmpty()) {
                            SPHelper.save("addiction_field", addictionFieldName);
                        }
                    }
                    if (jsonHelper.has("addiction_value")) {
                        addictionFieldValue = jsonHelper.getString("addiction_value");
                        if (!addictionFieldValue.isEmpty()) {
                            SPHelper.save("addiction_value", addictionFieldValue);
                        }
                    }
                }

                @Override
                public void onFail(int code, String msg) {


                }
            });
        }
    }

    /**
     * 发送游戏行为事件：
     *
     * @param eventKey       事件类型
     * @param jsonProperties 事件对应的属性
     */
    private void advertAttribute(String eventKey, JSONHelper jsonProperties) {
        // A PURCHASE whose cp_order_id is already stored returns here, before any attribution, TA
        // or API reporting; other keys are never deduplicated. Example: stored text \nA1\nB2 holds
        // A1 and B2, so A1 is dropped and a new C3 is saved as \nA1\nB2\nC3.
        if (eventKey.equals("PURCHASE")) {
            // 支付去重处理
            String cpOrderId = jsonProperties.getString("cp_order_id");
            if (cpOrderId != null && !cpOrderId.isEmpty()) {
                String orderIds = SPHelper.get("AdvertCPOrderId", "");
                if (!orderIds.isEmpty()) {
                    // Stored ids are joined with line breaks (cp order ids may hold "-"), and the
                    // first save gives a leading one. The empty first element after split never
                    // equals a non-empty cp_order_id.
                    String[] split = orderIds.split("\n");
                    for (String value : split) {
                        if (value.equals(cpOrderId)) {
                            // 已经有发送过
                            return;
                        }
                    }
                }
                SPHelper.save("AdvertCPOrderId", orderIds + "\n" + cpOrderId);
            }
        }

        // The TA event below goes out right away with empty properties, or only the exception
        // text; for PURCHASE the real send happens later at the end of the order query chain.
        if (bambooAttribution != null) {
            JSONHelper properties = new JSONHelper();
            if (eventKey.equals("PURCHASE")) {
                try {
                    String cpOrderId = jsonProperties.getString("cp_order_id");
                    // The money value, 1 when absent, becomes realityMoney for the order query; if
                    // starting the query throws, the event is sent unchanged instead.
                    int attributionMoney = jsonProperties.getInt("money", 1);
                    queryOrderThenDeduct(eventKey, jsonProperties, cpOrderId, attributionMoney, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    bambooAttribution.sendEvent(eventKey, jsonProperties);
                    properties.put("exception", e.getMessage());
                }
            } else {
                try {
                    bambooAttribution.sendEvent(eventKey, jsonProperties);
                } catch (Exception e) {
                    e.printStackTrace();
                    properties.put("exception", e.getMessage());
                }
            }

            // Keys without a case here, such as RETENTION2, REGISTER_ROLE or ACCOUNT_LOGIN, reach
            // the backend but produce no TA event.
            switch (eventKey) {
                case "PURCHASE":
                    taEvent("sdk_attribution_purchase", properties.jsonObject());
                    break;
                case "REGISTER_ACCOUNT":
                    taEvent("sdk_attribution_register", properties.jsonObject());
                    break;
                case "BAMBOO_ADDICTION":
                    taEvent("sdk_attribution_addiction", properties.jsonObject());
                    break;
            }
        }

        // api类型的上报
        if (AdvertHelper.isApiAttribution() && AppConfig.getInstance().getAdvertChannel().equals("api")) {
            int money = 0;
            if (eventKey.equals("PURCHASE")) {
                money = jsonProperties.getInt("money", 0);
            }
            Network.advertEvent(eventKey, money);
        }
    }

    /**
     * Records one bamboo_pay_deduction event comparing the paid amount with the amount sent to
     * attribution; is_intercept carries the server status, or 1 on the fallback paths.
     */
    private void reportPaymentAttribute(int realityMoney, int attributionMoney, int status, String cpOrderId) {
        JSONHelper jsonHelper = new JSONHelper();
        jsonHelper.put("reality_money", realityMoney);
        jsonHelper.put("attribution_money", attributionMoney);
        jsonHelper.put("is_intercept", status);
        jsonHelper.put("cp_order_id", cpOrderId);
        taEvent("bamboo_pay_deduction", jsonHelper.jsonObject());
    }

    /**
     * Both callbacks end in deductPurchaseAttribution, either directly or after retries, so a slow
     * or failing query delays the report rather than dropping it. Missing or empty data counts as
     * state -1 and is retried.
     */
    private void queryOrderThenDeduct(final String eventKey, final JSONHelper jsonProperties, final String cpOrderId, final int realityMoney, final int retryCount) {
        HttpClient.orderQuery(cpOrderId, new HttpCallback() {
            @Override
            public void onSuccess(String jsonString) {
                JSONHelper dataJsonHelper = new JSONHelper(jsonString).getJSONObject("data");
                int orderState = -1;
                if (dataJsonHelper != null && dataJsonHelper.notEmpty()) {
                    orderState = dataJsonHelper.getInt("state", -1);
                }
                // 状态 2/5/7 视为订单已成功，上报归因；其余状态重试后走兜底
                if (orderState == 2 || orderState == 5 || orderState == 7) {
                    deductPurchaseAttribution(eventKey, jsonProperties, cpOrderId, realityMoney);
                } else {
                    retryOrDeduct(eventKey, jsonProperties, cpOrderId, realityMoney, retryCount);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                retryOrDeduct(eventKey, jsonProperties, cpOrderId, realityMoney, retryCount);
            }
        });
    }

    /**
     * retryCount is the number of retries already made: at 10 it stops and deducts, otherwise it
     * schedules the next query on the main looper after 2000 ms with the count plus one.
     */
    private void retryOrDeduct(final String eventKey, final JSONHelper jsonProperties, final String cpOrderId, final int realityMoney, final int retryCount) {
        if (retryCount >= ORDER_QUERY_MAX_RETRY) {
            deductPurchaseAttribution(eventKey, jsonProperties, cpOrderId, realityMoney);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> queryOrderThenDeduct(eventKey, jsonProperties, cpOrderId, realityMoney, retryCount + 1),
                ORDER_QUERY_RETRY_DELAY_MS);
    }

    /**
     * Asks the server how much of the purchase to attribute. Example: data with status 1 and money
     * 300 for a paid 600 sends the event with money 300 and reports reality 600, attribution 300;
     * status 0 reports without sending. Empty data or an error sends the original event and
     * reports the paid amount for both.
     */
    private void deductPurchaseAttribution(final String eventKey, final JSONHelper jsonProperties, final String cpOrderId, final int realityMoney) {
        Context context = appContext != null ? appContext : Common.get().getContext();
        Network.deductPurchaseAttribution(context, cpOrderId, realityMoney, new WelneViaListener<String>() {
            @Override
            public void onComplete(String jsonStrings) {
                JSONHelper dataJsonHelper = new JSONHelper(jsonStrings).getJSONObject("data");
                if (dataJsonHelper == null || dataJsonHelper.isEmpty()) {
                    bambooAttribution.sendEvent(eventKey, jsonProperties);
                    reportPaymentAttribute(realityMoney, realityMoney, 1, cpOrderId);
                    return;
                }

                // status wins over is_callback, and 1 is used when neither key exists.
                int status = dataJsonHelper.has("status")
                        ? dataJsonHelper.getInt("status", 1)
                        : dataJsonHelper.has("is_callback") ? dataJsonHelper.getInt("is_callback", 1) : 1;
                // -1 when missing; the event then keeps its original money while the report
                // carries -1 as attribution money.
                int attributionMoney = dataJsonHelper.opt("money", -1);
                if(attributionMoney > 0){
                    jsonProperties.put("money", attributionMoney);
                }

                if (status == 1) {
                    bambooAttribution.sendEvent(eventKey, jsonProperties);
                }
                reportPaymentAttribute(realityMoney, attributionMoney, status, cpOrderId);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                bambooAttribution.sendEvent(eventKey, jsonProperties);
                reportPaymentAttribute(realityMoney, realityMoney, 1, cpOrderId);
            }
        });
    }

    /**
     * Needs mThinkingAnalytics to be set; an empty device id skips the request. A positive
     * server_ms goes through taCalibrateTime's threshold, and a positive device_active_ms becomes
     * the device_active_time super property for TA and every module. Failures are ignored.
     */
    private void syncServerTime() {
        // 通过服务器时间矫正TD时间
        String taDeviceId = mThinkingAnalytics.getDeviceId();
        if (taDeviceId.isEmpty()) {
            return;
        }
        Network.syncServerTime(AppConfig.getInstance().getTaServerUrl(), taDeviceId, new HttpCallback() {
            @Override
            public void onSuccess(String jsonString) {
                JSONHelper dataJsonHelper = new JSONHelper(jsonString).getJSONObject("data");
                long serverMs = dataJsonHelper.getLong("server_ms", 0);
                long deviceActiveMs = dataJsonHelper.getLong("device_active_ms", 0);
                if (serverMs > 0) {
                    taCalibrateTime(serverMs);
                }
                if (deviceActiveMs > 0) {
                    JSONHelper jsonHelper = new JSONHelper();
                    jsonHelper.put("device_active_time", TimeHelper.getTimeByUnixMs(deviceActiveMs));
                    setSuperProperties(jsonHelper.jsonObject());
                }
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    /**
     * Returns an object with default field values until the analytics instance exists; afterwards
     * it combines the analytics preset fields with values read through DeviceHelper and
     * PackageHelper.
     */
    @Override
    public BBPresetProperties getBBPresetProperties() {
        BBPresetProperties presetProperties = new BBPresetProperties();
        if (mThinkingAnalytics != null) {
            TDPresetProperties taPreset = this.mThinkingAnalytics.getPresetProperties();
            presetProperties.os = taPreset.os;
            presetProperties.os_version = taPreset.osVersion;
            presetProperties.device_id = taPreset.deviceId;
            presetProperties.carrier = taPreset.carrier;
            presetProperties.network_type = taPreset.networkType;
            presetProperties.zone_offset = taPreset.zoneOffset;
            presetProperties.distinct_id = mThinkingAnalytics.getDistinctId();
            presetProperties.bundle_id = taPreset.bundleId;
            presetProperties.app_version = taPreset.appVersion;
            presetProperties.system_language = taPreset.systemLanguage;
            presetProperties.manufacture = taPreset.manufacture;
            presetProperties.device_model = taPreset.deviceModel;
            presetProperties.screen_width = taPreset.screenWidth;
            presetProperties.screen_height = taPreset.screenHeight;
            // The simulator check on the CPU name is stored as 1 or 0.
            presetProperties.is_simulator = DeviceHelper.isSimulator(DeviceHelper.getCpuName()) ? 1 : 0;
            presetProperties.device_level = DeviceHelper.judgeDeviceLevel();
            presetProperties.total_space = DeviceHelper.queryStorage().totalSpace;
            presetProperties.total_memory = DeviceHelper.getTotalMemory();
            presetProperties.refresh_rate = DeviceHelper.getRefreshRate();
            presetProperties.app_version_code = PackageHelper.getAppVersionCode();
            presetProperties.cpu_name = DeviceHelper.getCpuName();

        }
        return presetProperties;
    }


    /**
     * Modules receive the properties even before the analytics instance exists.
     */
    @Override
    public void setSuperProperties(JSONObject jsonObject) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.setSuperProperties(jsonObject);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.setSuperProperties(jsonObject);
        }
    }

    /**
     * 矫正TA时间
     **/
    @Override
    public void taCalibrateTime(long unixMs) {
        // Calibrates only when time sync is on and the gap exceeds getTimeSyncSecond seconds.
        // Example: a limit of 60 gives 60000 ms, so a server time 90 s ahead of the device
        // calibrates and one 30 s ahead does not. The call is static but still waits for the
        // instance to exist.
        if (AppConfig.getInstance().getIsTimeSync()) {
            // 判断服务器时间/本地时间差距超过多少矫正
            if (Math.abs(System.currentTimeMillis() - unixMs) > AppConfig.getInstance().getTimeSyncSecond() * 1000) {
                Log.d(TAG, "time sync diff");
                if (mThinkingAnalytics != null) {
                    // 直接传递过来需要矫正的时间
                    ThinkingAnalyticsSDK.calibrateTime(unixMs);
                }
            }
        }
    }

    /**
     * Same pattern as the other forwarders: analytics first when present, then each module in list
     * order.
     */
    @Override
    public void taLogin(String userId) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.login(userId);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taLogin(userId);
        }
    }

    /**
     * Modules are reached through a reflective lookup of the public method; any exception,
     * including one thrown inside a module, is swallowed so the analytics removal stands.
     */
    @Override
    public void unsetSuperProperty(String key) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.unsetSuperProperty(key);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            try {
                Method method = advertInterface.getClass().getMethod("unsetSuperProperty", String.class);
                method.invoke(advertInterface, key);
            } catch (Exception ignored) {
                // 子类不支持的超属性清理静默忽略，不影响主 TA 删除。
            }
        }
    }

    @Override
    public void taLogout() {
        // 只删除SDK自己的ID，不影响用户自定义的ID
        unsetSuperProperty("bamboo_user_id");
        unsetSuperProperty("bamboo_open_id");
        unsetSuperProperty("bamboo_account_ctime");
        unsetSuperProperty("account_register_time");

        // The removals above already reached the modules, so each module sees them before its own
        // taLogout.
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.logout();
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taLogout();
        }
    }


    @Override
    public void taUserAdd(JSONObject addProperties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_add(addProperties);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserAdd(addProperties);
        }
    }

    @Override
    public void taUserSet(JSONObject setProperties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_set(setProperties);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserSet(setProperties);
        }
    }

    @Override
    public void taUserAppend(JSONObject appendProperties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_append(appendProperties);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserAppend(appendProperties);
        }
    }

    @Override
    public void taUserUniqAppend(JSONObject eventProperties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_uniqAppend(eventProperties);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserUniqAppend(eventProperties);
        }
    }

    /**
     * The analytics instance stores these as user_set properties, while modules receive
     * taDeviceSet.
     */
    @Override
    public void taDeviceSet(JSONObject setProperties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_set(setProperties);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taDeviceSet(setProperties);
        }
    }

    @Override
    public void taUserUnSet(String... propertyNames) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_unset(propertyNames);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserUnSet(propertyNames);
        }
    }

    @Override
    public void taUserDelete() {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_delete();
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserDelete();
        }
    }


    @Override
    public void taUserSetOnce(JSONObject setProperties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_setOnce(setProperties);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserSetOnce(setProperties);
        }
    }

    /**
     * Public entry point with cross-day handling on; only crossDayEvent's replay passes false,
     * which keeps replayed events from re-entering the cross-day logic.
     */
    @Override
    public void taEvent(String eventName, JSONObject properties) {
        taEvent(eventName, properties, true);
    }

    /**
     * Order matters: addiction matching, cross-day handling, module dispatch, event-specific side
     * effects, then the analytics track, so modules see an event before the extra events it
     * triggers and the analytics instance records it after them.
     */
    public void taEvent(String eventName, JSONObject properties, boolean cross) {
        String taEventName = eventName;
        // The renamed name is used everywhere below, including module dispatch and the analytics
        // track.
        if (eventName.equals("af_tutorial_completion")) { // AF新手事件
            taEventName = "tutorial_completion";
        }
        // 将成瘾事件释放给归因商
        if (!addictionEventName.isEmpty() && taEventName.equals(addictionEventName)) {
            if (addictionFieldName.isEmpty()) {
                advertAttribute("BAMBOO_ADDICTION", new JSONHelper(properties));
            } else {
                try {
                    String fieldValue = properties.getString(addictionFieldName);
                    if (fieldValue.equals(addictionFieldValue)) {
                        advertAttribute("BAMBOO_ADDICTION", new JSONHelper(properties));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 跨天事件发送
        if (cross) {
            // Runs before module dispatch, so a replay of cached login events reaches modules
            // ahead of the event that triggered it.
            sendCrossEvent(taEventName, properties);
        }
        // 分发给各归因模块
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taEvent(taEventName, properties);
        }
        // 角色事件读取角色信息
        String roleId = "", roleLevel = "", serverId = "";
        // getString stops at the first missing key: role_id is read first, so a role event without
        // server_id keeps role_level empty as well.
        if (taEventName.contains("bamboo_role_")) {
            try {
                roleId = properties.getString("role_id");
                serverId = properties.getString("server_id");
                roleLevel = properties.getString("role_level");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        switch (taEventName) {
            case "ta_start_app":
                JSONHelper startApp = new JSONHelper();
                startApp.put("channel", AppConfig.getInstance().getChannel());
                // The debug trace is the Base64 text built by buildCpsDebugTrace.
                startApp.put("bamboo_debug_trace", buildCpsDebugTrace());
                startApp.put("cps", CpsInfoUtil.getCachedCpsInfo().getCps());
                taUserSet(startApp.jsonObject());
                break;
            case "bamboo_pay_success":
                //内购上报
                advertAttribute("PURCHASE", new JSONHelper(properties));
                break;
            case "bamboo_account_register":
                //注册标记
                advertAttribute("REGISTER_ACCOUNT", new JSONHelper(properties));
                break;
            case "retention2":
                //留存标记
                advertAttribute("RETENTION2", new JSONHelper(properties));
                break;
            case "bamboo_addiction":
                advertAttribute("BAMBOO_ADDICTION", new JSONHelper(properties));
                break;

            // Reports ACCOUNT_LOGIN with only the open id, sets push tags and counts login days;
            // optString turns a missing open_id into an empty string, which then also names the
            // login-day preference file.
            case "bamboo_account_login":
                String openId = properties.optString("open_id");
                advertAttribute("ACCOUNT_LOGIN", new JSONHelper().put("user_id", openId));
                // The push tags need the notification that acceptAgreement creates; an account
                // login event before it sets none.
                if (notification != null) {
                    notification.setUserInfo(appContext, "ACCOUNT_OPEN_ID", openId);
                    try {
                        String bambooId = properties.getString("bamboo_user_id");
                        notification.setUserInfo(appContext, "ACCOUNT_SDK_UID", bambooId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 记录每天的登录
                tickRetention(openId);
                break;
            // Set-once properties keep the first role's server and id for the device; later role
            // creations do not overwrite them.
            case "bamboo_role_create":
                // 设备激活唯一事件（device_launch ）
                deviceLaunch(true);

                // 设备注册唯一事件（设备级）
                JSONHelper deviceRegister = new JSONHelper();
                deviceRegister.put("user_os", "Android");
                deviceRegister.put("server_id", serverId);
                deviceRegister.put("role_id", properties.optString("role_id"));
                deviceRegister.put("role_create_time", properties.optString("role_create_time"));
                taUserSetOnce(deviceRegister.jsonObject());
                // 创建角色
                advertAttribute("REGISTER_ROLE", new JSONHelper(properties));
                break;
            case "bamboo_role_enter":
                // Refreshes user properties on every role entry, unlike the set-once values
                // written at role creation.
                JSONHelper jsonHelper = new JSONHelper();
                jsonHelper.put("role_level", roleLevel);
                jsonHelper.put("bamboo_debug_trace", buildCpsDebugTrace());
                jsonHelper.put("channel", AppConfig.getInstance().getChannel());
                jsonHelper.put("cps", CpsInfoUtil.getCachedCpsInfo().getCps());
                taUserSet(jsonHelper.jsonObject());
                // Same as for the account login event.
                if (notification != null) {
                    notification.setUserInfo(appContext, "ACCOUNT_ROLE", roleId);
                }
                // Full role details are saved to the server only for the zhuzi SDK channel.
                if (AppConfig.getInstance().getSdkChannel().equals("zhuzi")) {
                    RoleInfo roleInfo = new RoleInfo();
                    roleInfo.setRoleId(roleId);
                    roleInfo.setServerId(serverId);
                    roleInfo.setRoleName(properties.optString("role_name"));
                    roleInfo.setRoleLevel(roleLevel);
                    roleInfo.setRolePower(properties.optString("role_power"));
                    roleInfo.setVipLevel(properties.optString("vip_level"));
                    roleInfo.setRoleBalance(properties.optString("role_balance"));
                    roleInfo.setRoleGender(properties.optString("role_gender"));
                    roleInfo.setRoleCreateTime(properties.optString("role_create_time"));
                    roleInfo.setServerName(properties.optString("server_name"));
                    roleInfo.setServerGroup(properties.optString("server_group"));
                    roleInfo.setServerArea(properties.optString("server_area"));
                    Network.roleSave(roleInfo);
                }
                break;
        }

        // TD的事件上报
        if (mThinkingAnalytics != null) {
            if ("bamboo_device_first".equals(taEventName)) {
                mThinkingAnalytics.track(new TDFirstEvent(taEventName, properties));
            } else {
                mThinkingAnalytics.track(taEventName, properties);
            }
        }
    }

    /**
     * A null argument reads the cached advert_match JSON, which needs appContext from init.
     * Non-empty data writes the ads fields once; otherwise, outside API attribution, the source
     * channel and ad position are written once as ads_source and ads_promotion_id.
     */
    private void roleSetOnce(JSONHelper jsonHelper) {
        if (jsonHelper == null) {
            String matchjson = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString("advert_match", "");
            jsonHelper = new JSONHelper(matchjson);
        }

        if (jsonHelper.notEmpty()) {
            // 第三方归因中包含用户属性
            JSONHelper properties = new JSONHelper();
            String advertSource = jsonHelper.getString("ads_source");
            String advertAccountId = jsonHelper.getString("ads_account_id");
            String advertProjectId = jsonHelper.getString("ads_project_id");
            String advertPromotionId = jsonHelper.getString("ads_promotion_id");

            properties.put("ads_os", 0);
            properties.put("ads_source", advertSource);
            properties.put("ads_account_id", advertAccountId);
            properties.put("ads_project_id", advertProjectId);
            properties.put("ads_promotion_id", advertPromotionId);
            taUserSetOnce(properties.jsonObject());
        } else {
            if (!AppConfig.getInstance().isApiAttribution()) {
                JSONHelper properties = new JSONHelper();
                properties.put("ads_source", AppConfig.getInstance().getSourceChannel());
                properties.put("ads_promotion_id", AppConfig.getInstance().getAdPosition());
                taUserSetOnce(properties.jsonObject());
            }
        }
    }

    @Override
    public void timeEvent(String eventName) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.timeEvent(eventName);
        }
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.timeEvent(eventName);
        }
    }


    /**
     * Takes a JSON command with action and data. Only getSuperProperties returns a value, as JSON
     * with the same action and the properties as data; every other action, known or not, returns
     * null. Every action but setSuperProperties calls the analytics instance directly, so these
     * expect acceptAgreement to have created it.
     */
    @Override
    public String invokeFunction(String key) {
        JSONHelper jsonHelper = new JSONHelper(key);
        String action = jsonHelper.getString("action");
        switch (action) {
            case "setSuperProperties":
                setSuperProperties(jsonHelper.getJSONObject("data").jsonObject());
                break;
            case "unsetSuperProperty":
                String name = jsonHelper.getString("data");
                // Removes the property from the analytics instance only; the modules keep it,
                // unlike the public unsetSuperProperty.
                mThinkingAnalytics.unsetSuperProperty(name);
                break;
            case "clearSuperProperties":
                mThinkingAnalytics.clearSuperProperties();
                break;
            case "trackPurchaseAttribution":
                // 自定义付费事件：改名为 custom_bamboo_pay 分发到各归因模块
                JSONHelper data = jsonHelper.getJSONObject("data");
                JSONHelper traceProperties = new JSONHelper(data.toString());
                traceProperties.put("bamboo_debug_trace", buildCpsDebugTrace());
                mThinkingAnalytics.track("DASignalTrackPurchase_receive", traceProperties.jsonObject());
                int advertModuleCount = advertInterfaceArrayList != null ? advertInterfaceArrayList.size() : 0;
                SDKLog.i(DASIGNAL_PURCHASE_CHAIN_TAG,
                        "[05] Advert 收到 action=trackPurchaseAttribution，改名为 custom_bamboo_pay，模块数量="
                                + advertModuleCount
                                + "，data=" + data);
                for (AdvertInterface advertInterface : advertInterfaceArrayList) {
                    SDKLog.i(DASIGNAL_PURCHASE_CHAIN_TAG,
                            "[06] Advert 分发 custom_bamboo_pay 到 " + advertInterface.getClass().getName());
                    advertInterface.taEvent("custom_bamboo_pay", data.jsonObject());
                }
                break;
            case "getSuperProperties":
                JSONObject superProperties = mThinkingAnalytics.getSuperProperties();
                JSONHelper result = new JSONHelper();
                result.put("action", "getSuperProperties");
                result.put("data", superProperties);
                return result.toString();
        }
        return null;
    }

    /**
     * Packs the cached cps fields into JSON and Base64-encodes its UTF-8 bytes with NO_WRAP,
     * giving one line without line breaks that fits in a single property value.
     */
    private String buildCpsDebugTrace() {
        CpsInfoData cpsInfoData = CpsInfoUtil.getCachedCpsInfo();
        JSONHelper jsonHelper = new JSONHelper();
        jsonHelper.put("cps", cpsInfoData.getCps());
        jsonHelper.put("cpsGroup", cpsInfoData.getCpsGroup());
        jsonHelper.put("cpsGroupSub", cpsInfoData.getCpsGroupSub());
        jsonHelper.put("rCps", cpsInfoData.getRCps());
        jsonHelper.put("rCpsGroup", cpsInfoData.getRCpsGroup());
        jsonHelper.put("bytedanceInstalled", cpsInfoData.getBytedanceInstalled());
        jsonHelper.put("reyunInstalled", cpsInfoData.getReyunInstalled());
        return Base64.encodeToString(jsonHelper.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Expects epoch milliseconds as text; returns an empty string for non-numeric input or before
     * the analytics instance exists.
     */
    @Override
    public String formatRegionTime(String timeStamp) {
        try {
            Long ts = Long.parseLong(timeStamp);
            Date date = new Date(ts);
            if (mThinkingAnalytics != null) {
                return mThinkingAnalytics.getTimeString(date);
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }


    private void deviceLaunch(boolean tick) {
        lifecycleHelper.deviceLaunch(tick);
    }


    // 如果已经登录过，每天记录天数，发起TA事件「retention2「retention3「retention7
    private void tickRetention(String openId) {
        // Needs appContext from init. incrementDay returns 0 for a repeat login on the same day,
        // so only the first login of a counted day 2, 3 or 7 fires an event, and retention2 goes
        // back through taEvent into advertAttribute. Skipping days jumps the count: logins on day
        // 1 and day 3 give 3, so retention3 fires without retention2.
        if (appContext != null) {
            int diffDay = incrementDay(appContext, openId);
            JSONHelper properties = new JSONHelper();
            properties.put("open_id", openId);
            if (diffDay == 2) {
                taEvent("retention2", properties.jsonObject());
            } else if (diffDay == 3) {
                taEvent("retention3", properties.jsonObject());
            } else if (diffDay == 7) {
                taEvent("retention7", properties.jsonObject());
            }
        }
    }


    /**
     * 缓存角色登录和账号登录事件，其余事件检查是否跨天
     */
    private void sendCrossEvent(String eventName, JSONObject properties) {
        // Login and role-enter events are cached and mark today as handled, so they never cause a
        // replay themselves; every other event checks for a day change.
        if (eventName.equals("bamboo_account_login") || eventName.equals("bamboo_role_enter")) {
            eventMap.put(eventName, properties);
            setCrossDay();
        } else {
            crossDayEvent();
        }
    }


    /**
     * 跨天时补发缓存的登录事件
     */
    private void crossDayEvent() {
        // Replays only when the day differs from curEventDay, the hour in the configured zone is
        // 00 and the stored event_day differs from today. Example: a login cached on day 5 and a
        // first other event at 00:10 on day 6 replays the login; if that first event comes at
        // 01:10, nothing is replayed that day.
        if (appContext != null) {
            if (timeZone == null) {
                // Resolved once and reused; an id Java does not recognize resolves to GMT.
                String zoneOffset = AppConfig.getInstance().getZhuziTimeZone();
                timeZone = TimeZone.getTimeZone(zoneOffset);
            }
            String day = TimeHelper.getDateByTimeZone(timeZone);
            if (curEventDay == null || !curEventDay.equals(day)) {
                String localTime = TimeHelper.getHourByTimeZone(timeZone);
                if (localTime.equals("00")) {
                    SharedPreferences sharedPreferences = appContext.getSharedPreferences("cross_day", Context.MODE_PRIVATE);
                    String eventDay = sharedPreferences.getString("event_day", "");
                    if (!eventDay.equals(day)) {
                        Log.d(TAG, "send cross data:" + day + " " + eventDay);

                        // HashMap iteration gives no fixed order between the two cached events;
                        // ta_app_start always follows them.
                        for (Map.Entry<String, JSONObject> entry : eventMap.entrySet()) {
                            taEvent(entry.getKey(), entry.getValue(), false);
                        }
                        taEvent("ta_app_start", new JSONObject(), false);

                        // Storing the day also updates curEventDay, so later events that day skip
                        // the check early.
                        sharedPreferences.edit().putString("event_day", day).apply();
                        curEventDay = day;
                    }
                }
            }
        }
    }


    /**
     * 记录当前日期为已发送跨天事件的日期
     */
    private void setCrossDay() {
        // Writes today both to memory and to the cross_day preferences, so crossDayEvent skips
        // today.
        if (appContext != null) {
            if (timeZone == null) {
                String zoneOffset = AppConfig.getInstance().getZhuziTimeZone();
                timeZone = TimeZone.getTimeZone(zoneOffset);
            }
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("cross_day", Context.MODE_PRIVATE);
            String day = TimeHelper.getDateByTimeZone(timeZone);
            sharedPreferences.edit().putString("event_day", day).apply();
            curEventDay = day;
        }
    }

    /**
     * 根据openid，当天第一次登录计算成newday
     */
    private int incrementDay(Context context, String openID) {
        // A per-open-id preference file holds the day count and the start of the last counted day.
        SharedPreferences sharedPreferences = context.getSharedPreferences("login_day:" + openID, Context.MODE_PRIVATE);
        int day = sharedPreferences.getInt("day", 0);
        long lastTime = sharedPreferences.getLong("time", 0);

        final int TIME_ZONE_OFFSET = 28800; // 数数统计东八区
        long nowTime = System.currentTimeMillis() / 1000;
        // Start of the current day in UTC+8 as epoch seconds: for nowTime 60000, (60000 + 28800) %
        // 86400 = 2400, so regTime is 57600.
        long regTime = nowTime - (nowTime + TIME_ZONE_OFFSET) % 86400;

        int cal;
        long nextTime;
        // The first login stores day 1; a later day adds the whole days passed, so consecutive
        // days give 2 and a skipped day gives 3; a second login the same day returns 0 and writes
        // nothing.
        if (lastTime == 0) {
            cal = 1;
            nextTime = regTime;
        } else if (regTime != lastTime) {
            // 次日
            cal = (int) (day + (regTime - lastTime) / 86400);
            nextTime = regTime;
        } else {
            return 0;
        }

        sharedPreferences.edit().putInt("day", cal).apply();
        sharedPreferences.edit().putLong("time", nextTime).apply();
        Log.d(TAG, "login day:" + cal + " time:" + nextTime);
        return cal;
    }

    /**
     * Registered from init; forwards permission results with the current packageAdPosition and
     * unregisters itself after the result for PERMISSION_CODE, so later results are not forwarded.
     */
    private class AdvertActivityLifecycle extends ActivityLifecycleCallback {

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            lifecycleHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults, packageAdPosition);
            if (requestCode == AdvertLifecycleHelper.PERMISSION_CODE) {
                Common.get().unregisterLifecycleCallback(this);
            }
        }
    }


}
