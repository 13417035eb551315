/*
 * Loads the SDK's settings once from the app_config.json asset into a process-wide singleton and
 * serves them through getters. init reads the asset and _writeConfig parses it. Keys read with opt
 * calls fall back to defaults, while keys read with has/get keep their field initialisers when
 * absent. Parsing ends by applying feature overrides chosen by app id. getChannelFromLocal then
 * settles media source and ad position from SharedPreferences, the package channel and the config,
 * in that priority, and the save methods write newer values back to the same preferences file
 * through the context remembered by init.
 */
package com.selteto.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.selteto.common.channel.ChannelReaderUtil;
import com.selteto.common.sdkconfig.SdkFeatureOverrides;
import com.selteto.common.sdkconfig.SdkRuntimeConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is obtained through getInstance. The private constructor only blanks
 * sdkChannel and channel, so every other field holds its initialiser until init runs.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";

    /**
     * Login type names kept as string constants whose values equal their field names.
     */
    public static class LoginType {
        public static final String TapTap = "TapTap";
        public static final String HaoYouKuaiBao = "HaoYouKuaiBao";
        public static final String MoMoYu = "MoMoYu";
    }

    /**
     * Package type names kept as string constants whose values equal their field names.
     */
    public static class PackageType {
        public static final String GeneralPackage = "GeneralPackage";
        public static final String CloudServicePackage = "CloudServicePackage";
        public static final String MicroPackage = "MicroPackage";
        public static final String CloudFullPackage = "CloudFullPackage";
    }

    /**
     * Guards init: once true, init never reads the asset again for the life of the instance.
     */
    private boolean isInit = false;
    private boolean isMiniGameOpen = false;

    /**
     * These flags are read from the config as ints and exposed as booleans; only the value 1
     * counts as on, so 0, 2 or -1 all read as off.
     */
    private int isLogDebug = 0;
    private int isClosePay = 0;
    private int isCloseRegister = 0;

    /**
     * Empty strings from the constructor, replaced only when the sdk_channel or channel keys are
     * present in the config.
     */
    private String sdkChannel;
    private String channel;

    // 媒体来源
    private static String firstChannel = "";
    // 广告参数
    private static String firstPosition = "";
    // 首次Package
    private static String firstPackage = "";
    /**
     * Starts empty, is replaced by source_channel when the config has it, and can be overwritten
     * at any time through setSourceChannel.
     */
    private String sourceChannel = "";
    private String mediaSource = "";
    private String adPosition = "";
    /**
     * Config-file values for media source and ad position; getChannelFromLocal falls back to them
     * only when neither the preferences nor the package channel supply a value.
     */
    private String mediaSourceConfig = "";
    private String adPositionConfig = "";

    /**
     * Defaults kept when the config has no app_id or channel_app_id key. appId also selects the
     * feature overrides and drives isInterceptOutsideClick.
     */
    private String appId = "1002";
    private String channelAppId = "1001";
    private String channelAppKey = "";
    private String merchantId = "";

    private String taAppId = "";
    private String baAppKey = "";
    private String baAppId = "";


    private String facebookAppId = "";

    private String firebaseAppId = "";

    private String appsflyerDevKey = "";
    private String logUrl = "";
    private String bambooUrl = "";
    private String zhuziUrl = "";

    private String advertChannel;
    private String advertApiChannel;
    private String advertChannelId;
    private String advertChannelKey;

    private boolean isOpenAuth;
    private String appStore;
    private String buglyAppId = "";
    private boolean isDev;

    private String zhuziChannel;
    private String zhuziTimeZone = "GMT+08";

    /**
     * This initialiser holds only until _writeConfig, which clears the field and then refills it
     * from ta_server_url or a region default.
     */
    private String taServerUrl = "https://receiver-ta.studio-one.example";

    @Deprecated
    private String baServerUrl = "https://collect.studio-one.example";

    private String localPhoneAppId = "";

    private String agreementUrl = "";
    private String privacyUrl = "";

    private boolean verifyEmailCode;
    private String pushMiId;
    private String pushMiKey;
    private String pushMzId;
    private String pushMzKey;
    private String pushOppoId;
    private String pushOppoKey;

    private boolean isPayTest;
    private boolean mEnableEmailAccount;

    private boolean mEnableGuest = true;
    private boolean mEnablePasswordLogin = true;

    private String payCallbackUrl;
    private String payRefererUrl;

    /**
     * Stays null unless the config has a non-empty login_type array.
     */
    private String[] loginType;
    private boolean isFastLogin = false;
    private boolean isLandscape;
    private boolean enableFloatBall;
    private String gravityEngineAppId;
    private boolean isReportActivate; // 是否需要进行app激活通知
    private String payChannel;
    private boolean switchAccountAndRestart;
    public boolean showRecentAccount;

    private String seAppId;

    private String adjustToken;
    private boolean isApiAttribution;
    /**
     * Defaults kept when is_time_sync or time_sync_second is absent from the config.
     */
    private boolean isTimeSync = true;
    private int timeSyncSecond = 300;

    private boolean mEnableMobileLogin = true;
    private boolean mEnableFacebookLogin = true;

    private boolean mEnableGoogleLogin = true;
    private boolean mOnlyPhoneNumberLogin;
    private boolean mEnablePhoneLoginClose;
    private String mPackageType;
    private boolean mCloudServerPackage;
    private boolean mEarth2Login;
    public String wxAppId;
    public String qqAppId;
    public String crashSightAppId = "";
    private String mAiHelperAppKey;
    private String mAiHelperAppId;
    private boolean mAiHelperSupport;
    private boolean isShowLoginTitle;
    private boolean networkDiagnosis;
    private boolean mAwaitAgreement;

    /**
     * Boxed, and null until _writeConfig assigns it from use_channel_agreement.
     */
    private Boolean useChannelAgreement;

    /**
     * Created by getInstance on first use; every caller then shares this object.
     */
    private static AppConfig instance;

    private boolean isOverseas;

    public boolean isOverseas() {
        return isOverseas;
    }

    public String getAppsflyerDevKey() {
        return appsflyerDevKey;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getFireBaseAppId() {
        return this.firebaseAppId;
    }

    public boolean isOpenAuth() {
        return isOpenAuth;
    }

    public boolean isLogDebug() {
        return isLogDebug == 1;
    }

    public void setLogDebug(int isLogDebug) {
        this.isLogDebug = isLogDebug;
    }

    public String getSdkChannel() {
        return sdkChannel;
    }

    public String getChannel() {
        return channel;
    }

    public void setSourceChannel(String channel) {
        sourceChannel = channel;
    }

    public String getSourceChannel() {
        return sourceChannel;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public String getFirstChannel() {
        return firstChannel;
    }

    public String getFirstPosition() {
        return firstPosition;
    }

    public String getFirstPackage() {
        return firstPackage;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannelAppId() {
        return channelAppId;
    }

    public String getChannelAppKey() {
        return channelAppKey;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTaAppId() {
        return taAppId;
    }

    public String getTaServerUrl() {
        return taServerUrl;
    }

    public String getBaAppId() {
        return baAppId;
    }

    public String getBaServerUrl() {
        return baServerUrl;
    }

    public String getLocalPhoneAppId() {
        return localPhoneAppId;
    }

    public boolean isPayTest() {
        return isPayTest;
    }

    public boolean isClosePay() {
        return isClosePay == 1;
    }

    public boolean isMiniGameOpen() {
        return isMiniGameOpen;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }


    public void setMiniGameOpen(boolean isMiniGameOpen) {
        this.isMiniGameOpen = isMiniGameOpen;
    }

    public boolean isCloseRegister() {
        return isCloseRegister == 1;
    }

    public String getBaAppKey() {
        return baAppKey;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getBambooUrl() {
        return bambooUrl;
    }

    public String getZhuziUrl() {
        return zhuziUrl;
    }

    public void setAdvertChannel(String advertChannel) {
        this.advertChannel = advertChannel;
    }

    public String getAdvertChannel() {
        return advertChannel;
    }

    public void setAdvertApiChannel(String advertApiChannel) {
        this.advertApiChannel = advertApiChannel;
    }

    public String getAdvertApiChannel() {
        return advertApiChannel;
    }

    public void setAdvertChannelId(String advertChannelId) {
        this.advertChannelId = advertChannelId;
    }

    public String getAdvertChannelId() {
        return advertChannelId;
    }

    public String getAdvertChannelKey() {
        return advertChannelKey;
    }

    public String getAppStore() {
        return appStore;
    }

    private AppConfig() {
        sdkChannel = "";
        channel = "";
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Loads the config only on the first call. The flag is set before reading, so a missing asset
     * is not retried, and later calls return at once, even with another context. The context
     * passed here is the one the save methods later use for preferences.
     */
    public void init(Context context) {

        Log.d(TAG, "init: "+isInit);

        if (isInit) {
            return;
        }

        isInit = true;

        currentContext = context;
        AssetManager assetManager = context.getAssets();
        // Lines are concatenated without separators, since readLine drops the terminators, and the
        // whole text is parsed as one JSON object. JSON syntax errors are caught inside
        // _writeConfig, so this catch only sees a missing or unreadable asset, after which every
        // field keeps its initialiser.
        try (BufferedReader configReader = new BufferedReader(new InputStreamReader(assetManager.open("app_config.json")))) {
            String strLine;
            StringBuilder stringBuilder = new StringBuilder();
            while ((strLine = configReader.readLine()) != null) {
                stringBuilder.append(strLine);
            }

            _writeConfig(stringBuilder);

        } catch (IOException e) {
            SDKLog.e(TAG, "app_config.json net found, Please confirm that app config.json has been placed in the assets directory");
            e.printStackTrace();
        }

    }

    public void setBaAppKey(String baAppKey) {
        this.baAppKey = baAppKey;
    }


    public String getZhuziTimeZone() {
        return zhuziTimeZone;
    }

    public boolean getIsTimeSync() {
        return isTimeSync;
    }

    public int getTimeSyncSecond() {
        return timeSyncSecond;
    }

    public boolean isEnableEmailAccount() {
        return mEnableEmailAccount;
    }

    public void setEnableEmailAccount(boolean enable) {
        mEnableEmailAccount = enable;
    }

    public boolean getIsFastLogin() {
        return isFastLogin;
    }

    public void setIsFastLogin(boolean isFastLogin) {
        this.isFastLogin = isFastLogin;
    }

    public boolean isEnableMobileLogin() {
        return mEnableMobileLogin;
    }

    public boolean isVerifyEmailCode() {
        return verifyEmailCode;
    }

    public boolean getIsDev() {
        return this.isDev;
    }

    public String getBuglyAppId() {
        return this.buglyAppId;
    }

    public void setZhuziTimeZone(String zhuziTimeZone) {
        this.zhuziTimeZone = zhuziTimeZone;
    }

    public String getAiHelperAppKey() {
        return mAiHelperAppKey;
    }

    public String getAiHelperAppId() {
        return mAiHelperAppId;
    }

    public boolean getAiHelperSupport() {
        return mAiHelperSupport;
    }

    public boolean isAwaitAgreement() {
        return mAwaitAgreement;
    }

    public boolean isNetworkDiagnosis() {
        return networkDiagnosis;
    }

    public boolean isShowLoginTitle() {
        return isShowLoginTitle;
    }

    public void setShowLoginTitle(boolean show) {
        this.isShowLoginTitle = show;
    }

    public boolean enableFloatBall() {
        return enableFloatBall;
    }

    public String[] getLoginType() {
        return loginType;
    }

    public String getAdjustToken() {
        return adjustToken;
    }

    public boolean isApiAttribution() {
        return isApiAttribution;
    }

    public boolean isEnableGuest(){
        return mEnableGuest;
    }

    public void enableGuest(boolean enable){
        this.mEnableGuest = enable;
    }

    public boolean isEnablePasswordLogin() {
        return mEnablePasswordLogin;
    }

    public void enablePasswordLogin(boolean enable){
        this.mEnablePasswordLogin = enable;
    }

    public boolean isEnableFacebookLogin(){
        return this.mEnableFacebookLogin;
    }

    public boolean isEnableGoogleLogin() {
        return mEnableGoogleLogin;
    }

    public boolean isCloudServicePackage(){
        return this.mCloudServerPackage;
    }

    public void setPackageType(String packageType){
        this.mPackageType = packageType;
    }
    public String getPackageType(){
        return this.mPackageType;
    }

    public String getPushMiId() {
        return pushMiId;
    }

    public String getPushMiKey() {
        return pushMiKey;
    }

    public String getPushMeizuId() {
        return pushMzId;
    }

    public String getPushMeizuKey() {
        return pushMzKey;
    }

    public String getPushOppoId() {
        return pushOppoId;
    }

    public String getPushOppoKey() {
        return pushOppoKey;
    }

    public boolean getEarth2Login(){
        return mEarth2Login;
    }

    public boolean isLandscape(){
        return isLandscape;
    }

    public boolean isSwitchAccountAndRestart() {
        return switchAccountAndRestart;
    }

    public boolean onlyPhoneNumberLogin(){
        return mOnlyPhoneNumberLogin;
    }

    public boolean enablePhoneLoginClose(){
        return mEnablePhoneLoginClose;
    }

    public String getZhuziChannel(){
        return zhuziChannel;
    }

    public boolean isReportActivate() {
        return isReportActivate;
    }

    /**
     * True only when appId is exactly the string 1037, whether set from app_id or left at its
     * default.
     */
    public boolean isInterceptOutsideClick() {
        return "1037".equals(appId);
    }

    /**
     * A non-empty pay_callback_url from the config wins. Otherwise the default page depends on the
     * overseas flag, and both null and the empty string that a missing key leaves fall through to
     * these defaults.
     */
    public String getPayCallbackUrl(){
        if (payCallbackUrl != null && !payCallbackUrl.isEmpty()) {
            return payCallbackUrl;
        } else {
            if (AppConfig.getInstance().isOverseas()){
                return "https://sdk-wv.studio-one.example/#/studioPay/return/StudioPayment";
            }
            return "https://sdk-wv.studio-one.example/payReturnV2.html";
        }
    }

    /**
     * Follows the same rule as getPayCallbackUrl, using pay_referer_url and a region-specific host
     * name.
     */
    public String getPayRefererUrl(){
        if (payRefererUrl != null && !payRefererUrl.isEmpty()) {
            return payRefererUrl;
        }
        if (AppConfig.getInstance().isOverseas()){
            return "studiosdk.studio-two.example";
        }
        return "studiosdk.studio-one.example";
    }

    public String getSeAppId() {
        return seAppId;
    }

    public String getGravityEngineAppId() {
        return gravityEngineAppId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public boolean isUseChannelAgreement() {
        return useChannelAgreement;
    }

    /**
     * Resolves mediaSource and adPosition, each to the first non-empty value among three sources:
     * the value saved in the local_source preferences, the value parsed from the package channel,
     * and the config value. It also reloads the three first-install values from the same
     * preferences. It reads advertChannel, which _writeConfig sets (to empty when the key is
     * missing), so init has to run first.
     */
    public void getChannelFromLocal(Context context) {

        SharedPreferences sp = context.getSharedPreferences("local_source", Context.MODE_PRIVATE);
        String storedMediaSource = sp.getString("media_source", "");
        String storedAdPosition = sp.getString("ad_position", "");
        firstChannel = sp.getString("first_channel","");
        firstPosition = sp.getString("first_position","");
        firstPackage = sp.getString("first_package","");
        String packageMedia = "";
        String packagePos = "";
        // The package channel is read only when advert_channel is exactly package.
        if (advertChannel.equals("package")) {
            String packageContent = ChannelReaderUtil.getChannel(context);
            if (packageContent != null) {
                // Split on a double underscore. media__pos gives media and pos; a__b__c gives a
                // and b with the rest ignored; __pos gives an empty media that falls through to
                // the config. Because split drops trailing empty pieces, media__ yields one piece,
                // and the whole text media__ becomes the ad position.
                String[] channels = packageContent.split("__");
                if (channels.length >= 2) {
                    packageMedia = channels[0];
                    packagePos = channels[1];
                } else {
                    // 无分隔符时整个渠道内容作为广告位
                    packagePos = packageContent;
                }
            }
        }
        // Example: stored media empty, package media "m", config "cfg", so mediaSource becomes
        // "m". A value later stored by saveMediaSource would win over both on the next resolution.
        if (!storedMediaSource.equals("")) {
            mediaSource = storedMediaSource;
        }else{
            if (!packageMedia.equals("")) {
                mediaSource = packageMedia;
            } else {
                mediaSource = mediaSourceConfig;
            }
        }
        // Same priority for the ad position. Example: nothing stored and package content "abc"
        // with no separator, so adPosition becomes "abc" rather than the config value.
        if (!storedAdPosition.equals("")) {
            adPosition = storedAdPosition;
        } else {
            if (!packagePos.equals("")){
                adPosition = packagePos;
            } else {
                adPosition = adPositionConfig;
            }

        }
    }

    /**
     * Set by the first init call and null before it, which turns both save methods into no-ops.
     */
    private Context currentContext;

    /**
     * Each non-empty argument replaces the in-memory value and is written under the key
     * getChannelFromLocal reads, so it wins on later resolution. Empty or null arguments leave
     * both untouched. The writes use apply, so they reach disk asynchronously.
     */
    public void saveMediaSource(String newMediaSource, String sourceChannel, String newAdPosition) {
        if (null != currentContext){
            SharedPreferences sp = currentContext.getSharedPreferences("local_source", Context.MODE_PRIVATE);
            if (!TextUtils.isEmpty(newMediaSource)) {
                mediaSource = newMediaSource;
                sp.edit().putString("media_source", newMediaSource).apply();
            }
            if (!TextUtils.isEmpty(newAdPosition)) {
                adPosition = newAdPosition;
                sp.edit().putString("ad_position", newAdPosition).apply();
            }
        }
    }

    /**
     * The parameters shadow the static fields, hence the class-qualified assignments. Only
     * non-empty values are kept, both in memory and under the keys getChannelFromLocal reloads; an
     * empty one leaves the previous value in place.
     */
    public void saveFirstChannel(String firstChannel, String firstPosition, String firstPackage){
        if (null != currentContext){
            SharedPreferences sp = currentContext.getSharedPreferences("local_source", Context.MODE_PRIVATE);
            if(!TextUtils.isEmpty(firstChannel)){
                AppConfig.firstChannel = firstChannel;
                sp.edit().putString("first_channel", firstChannel).apply();
            }
            if (!TextUtils.isEmpty(firstPosition)){
                AppConfig.firstPosition = firstPosition;
                sp.edit().putString("first_position", firstPosition).apply();
            }
            if(!TextUtils.isEmpty(firstPackage)){
                AppConfig.firstPackage = firstPackage;
                sp.edit().putString("first_package", firstPackage).apply();
            }
        }
    }

    /**
     * Parses the JSON text into fields. opt calls take a default when a key is missing. has/get
     * pairs leave the field initialiser in place, but throw on a value that can't be converted.
     * That aborts the remaining assignments and the feature overrides, while keeping the
     * assignments already made.
     */
    private void _writeConfig(StringBuilder stringBuilder) {
        //先清空
        taServerUrl = "";
        try {
            JSONObject configData = new JSONObject(stringBuilder.toString());

            mEnableEmailAccount = configData.optBoolean("enable_email_login", false);
            verifyEmailCode = configData.optBoolean("verify_email_code", true);
            mAiHelperAppKey = configData.optString("ai_helper_key");
            mAiHelperAppId = configData.optString("ai_helper_id");
            mAiHelperSupport = configData.optBoolean("ai_helper_support", true);
            isOpenAuth = configData.optBoolean("is_open_auth", true);
            mAwaitAgreement = configData.optBoolean("await_agreement", false);
            networkDiagnosis = configData.optBoolean("network_diagnosis", false);
            isShowLoginTitle = configData.optBoolean("show_login_title", true);
            advertChannel = configData.optString("advert_channel", "");
            advertChannelId = configData.optString("advert_channel_id", "");
            advertChannelKey = configData.optString("advert_channel_key", "");
            advertApiChannel = configData.optString("advert_api_channel", "");
            // optBoolean and optString without a default give false and the empty string for a
            // missing key.
            enableFloatBall = configData.optBoolean("enable_float_ball");
            adjustToken = configData.optString("adjust_token");
            pushMiId = configData.optString("push_mi_id");
            pushMiKey = configData.optString("push_mi_key");
            pushMzId = configData.optString("push_meizu_id");
            pushMzKey = configData.optString("push_meizu_key");
            pushOppoId = configData.optString("push_oppo_id");
            pushOppoKey = configData.optString("push_oppo_key");
            isApiAttribution = configData.optBoolean("api_attribution", false);
            mEnableGuest = configData.optBoolean("enable_guest", true);
            mEnableMobileLogin = configData.optBoolean("enable_mobile_login", true);
            mEnablePasswordLogin = configData.optBoolean("enable_password_login", true);
            mCloudServerPackage = configData.optBoolean("cloud_server_package", false);
            mEarth2Login = configData.optBoolean("earth2_login", false);
            isLandscape = configData.optBoolean("is_landscape", false);
            switchAccountAndRestart = configData.optBoolean("switch_account_restart", false);
            mEnableFacebookLogin = configData.optBoolean("enable_facebook_login", true);
            mEnableGoogleLogin = configData.optBoolean("enable_google_login", true);
            mOnlyPhoneNumberLogin = configData.optBoolean("only_phone_number_login", false);
            mEnablePhoneLoginClose = configData.optBoolean("enable_phone_login_close", false);
            // Empty when absent, which makes the pay URL getters return their defaults.
            payCallbackUrl = configData.optString("pay_callback_url", "");
            payRefererUrl = configData.optString("pay_referer_url", "");
            seAppId = configData.optString("se_app_id", "");
            gravityEngineAppId = configData.optString("gravity_engine_app_id", "");
            payChannel = configData.optString("pay_channel", "");
            zhuziChannel = configData.optString("zhuzi_channel", "zhuzi");
            isReportActivate = configData.optBoolean("is_report_activate", false);
            qqAppId = configData.optString("qq_app_id");
            wxAppId = configData.optString("wx_app_id");
            crashSightAppId = configData.optString("crash_sight_app_id", "");
            showRecentAccount = configData.optBoolean("show_recent_account");
            useChannelAgreement = configData.optBoolean("use_channel_agreement", false);

            // An absent or empty array leaves loginType as it was, null on first load. Otherwise
            // each element is copied as a string, in order.
            JSONArray loginArray = configData.optJSONArray("login_type");
            if (loginArray != null && loginArray.length() > 0) {
                loginType = new String[loginArray.length()];
                for (int i = 0; i < loginArray.length(); i++) {
                    loginType[i] = loginArray.getString(i);
                }
            }


            // For these has/get keys an absent key keeps the initialiser; for example, channel
            // stays the empty string set by the constructor.
            if (configData.has("sdk_channel")) {
                sdkChannel = configData.getString("sdk_channel");
            }
            if (configData.has("channel")) {
                channel = configData.getString("channel");
            }
            if (configData.has("bamboo_url")){
                bambooUrl = configData.getString("bamboo_url");
            }
            if (configData.has("zhuzi_url")) {
                zhuziUrl = configData.getString("zhuzi_url");
            }
            if (configData.has("source_channel")) {
                sourceChannel = configData.getString("source_channel");
            }
            if (configData.has("media_source")) {
                mediaSourceConfig = configData.getString("media_source");
            }
            if (configData.has("ad_position")) {
                adPositionConfig = configData.getString("ad_position");
            }
            // appId has to be parsed before applySdkFeatureOverrides, which picks overrides by it.
            if (configData.has("app_id")) {
                appId = configData.getString("app_id");
            }
            if (configData.has("channel_app_id")) {
                channelAppId = configData.getString("channel_app_id");
            }
            if (configData.has("channel_app_key")) {
                channelAppKey = configData.getString("channel_app_key");
            }
            if (configData.has("channel_merchant_id")) {
                merchantId = configData.getString("channel_merchant_id");
            }
            if (configData.has("ta_app_id")) {
                taAppId = configData.getString("ta_app_id");
            }
            if (configData.has("ta_server_url")) {
                taServerUrl = configData.getString("ta_server_url");
            }
            if (configData.has("ba_app_key")) {
                baAppKey = configData.getString("ba_app_key");
            }
            if (configData.has("ba_app_id")) {
                baAppId = configData.getString("ba_app_id");
            }
            if (configData.has("ba_server_url")) {
                baServerUrl = configData.getString("ba_server_url");
            }
            // Read before the fallback at the end, so the chosen TA default follows this flag.
            // When the key is missing or parsing stopped earlier, the domestic default is used.
            if (configData.has("is_over_sea")){
                isOverseas = configData.getBoolean("is_over_sea");
            }
            if (configData.has("is_pay_test")) {
                isPayTest = configData.getBoolean("is_pay_test");
            }
            // Stored as ints, so only a value of 1 turns these on and any other number leaves them
            // off.
            if (configData.has("is_close_register")) {
                isCloseRegister = configData.getInt("is_close_register");
            }
            if (configData.has("is_close_pay")) {
                isClosePay = configData.getInt("is_close_pay");
            }
            if (configData.has("is_log_debug")) {
                isLogDebug = configData.getInt("is_log_debug");
            }

            if (configData.has("appsflyer_dev_key")) {
                appsflyerDevKey = configData.getString("appsflyer_dev_key");
            }

            if (configData.has("facebook_app_id")) {
                facebookAppId = configData.getString("facebook_app_id");
            }
            if (configData.has("firebase_app_id")) {
                firebaseAppId = configData.getString("firebase_app_id");
            }
            if (configData.has("log_url")) {
                logUrl = configData.getString("log_url");
            }

            if (configData.has("zhuzi_time_zone")) {
                zhuziTimeZone = configData.getString("zhuzi_time_zone");
            }
            if (configData.has("is_fast_login")) {
                isFastLogin = configData.getBoolean("is_fast_login");
            }
            if (configData.has("app_store")) {
                appStore = configData.getString("app_store");
            }
            if (configData.has("bugly_appid")) {
                buglyAppId = configData.getString("bugly_appid");
            }
            if (configData.has("is_time_sync")) {
                isTimeSync = configData.getBoolean("is_time_sync");
            }
            if (configData.has("time_sync_second")) {
                timeSyncSecond = configData.getInt("time_sync_second");
            }
            if (configData.has("local_phone_appid")) {
                localPhoneAppId = configData.getString("local_phone_appid");
            }
            if (configData.has("is_dev")) {
                isDev = configData.getBoolean("is_dev");
            }
            if (configData.has("is_mini_game_open")) {
                isMiniGameOpen = configData.getBoolean("is_mini_game_open");
            }
            if (configData.has("agreement_url")) {
                agreementUrl = configData.getString("agreement_url");
            }
            if (configData.has("privacy_url")) {
                privacyUrl = configData.getString("privacy_url");
            }
            // Runs only when every key above parsed without error. It resolves the overrides for
            // the current appId and applies them to the shared runtime config.
            applySdkFeatureOverrides();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Empty here means ta_server_url was absent, empty or not reached; the default then
        // follows isOverseas.
        if (TextUtils.isEmpty(taServerUrl)) {
            if (isOverseas) {
                taServerUrl = "https://receiver-ta.studio-two.example/";
            } else {
                taServerUrl = "https://receiver-ta.studio-one.example";
            }
        }
    }

    private void applySdkFeatureOverrides() {
        SdkRuntimeConfig.get().applyFrom(SdkFeatureOverrides.resolve(appId));
    }

}
