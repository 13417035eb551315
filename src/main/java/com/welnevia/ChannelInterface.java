/*
 * Abstract base that each channel adapter extends: subclasses must supply init, acceptAgreement,
 * login, logout, pay, exit and hasSupport, while the base class gives shared helpers and empty
 * default hooks. The helpers send loading and the anti-addiction dialog through the Sdk
 * singleton's window manager, and show toasts on the UI thread. loginRecord is the account step
 * after a channel login: it posts to the account server, saves the creation time, fills DeviceInfo
 * and the analytics super properties, logs register and login events, then stores a BambooUserInfo
 * on Sdk and passes it to the listener. preOrder depends on that stored value: when it is absent,
 * it starts a login and fails the order.
 */
package com.welnevia;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BambooUserInfo;
import com.welnevia.net.HttpClient;
import com.welnevia.utils.AntiAddiction;
import com.selteto.common.ActivityManager;
import com.selteto.common.Common;
import com.selteto.common.EventPenetrateCallback;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.exception.ErrorReporter;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.helper.SystemHelper;
import com.selteto.common.helper.TimeHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.HttpCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *
 * 每个渠道会实现本类的方法
 * 第三方渠道登录成功后，参照内置的账号服务器完善BambooUserInfo 和其他信息，userId, token, isNew 等信息，是必须要提供
 *
 */
public abstract class ChannelInterface {
    /**
     * Only enableFloatBall writes this flag and only isShowFloatBall reads it; the base class
     * never shows or hides anything itself.
     */
    private boolean isShowFloatBall;

    /**
     * 显示隐藏浮窗
     * 渠道可以重写本方法
     *
     * @param ac           Activity
     * @param isShowFloatBall 是否显示
     */
    public void enableFloatBall(Activity ac, boolean isShowFloatBall) {
        // A subclass that overrides this should still set the flag, for example by calling super,
        // or isShowFloatBall will report a stale state.
        this.isShowFloatBall = isShowFloatBall;
    }

    /**
     * 开启显示加载
     * @param ac
     */
    public void showLoading(Activity ac) {
      // Goes through Sdk.getGameWindowManager, which creates the manager on the current activity
      // if none exists yet, so this always shows something, unlike Sdk.showLoading, which skips
      // when no manager exists.
      Sdk.getInstance().getGameWindowManager().showLoading(ac);
    }

    /**
     * 关闭加载提示
     */
    public void hideLoading() {
       Sdk.getInstance().getGameWindowManager().hideLoading();
    }

    /**
     * 获取浮窗状态
     */
    public  boolean isShowFloatBall(){
        return isShowFloatBall;
    }

    /**
     * 显示土丝
     * @param ac Activity
     * @param msg 土丝内容
     */
    public void showToast(Activity ac, String msg) {
        // A null or empty message shows nothing.
        if (msg == null || msg.length() < 1) {
            return;
        }

        // If the given activity is not valid, it falls back to the current activity from Common;
        // if that is not valid either, no toast is shown.
        if (!ActivityManager.isValid(ac)) {
            ac = Common.get().getActivityManager().getActivity();
            if (!ActivityManager.isValid(ac)) {
                ac = null;
            }
        }

        if (ac != null) {
            final Activity finalAc = ac;
            Runnable runnable = () -> Toast.makeText(finalAc, msg, Toast.LENGTH_SHORT).show();
            // A Toast has to be shown on the main thread, so it runs directly when already there
            // and is posted with runOnUiThread otherwise.
            if (SystemHelper.isMainThread()) {
                runnable.run();
            } else {
                ac.runOnUiThread(runnable);
            }
        }
    }
    /**
     * 数数统计自定义事件
     * @param event_name  事件名称
     * @param params      事件属性*/
    public void sendEvent(String event_name, JSONHelper params) {
        // params must not be null, because jsonObject() is called on it without a check.
        BambooAnalytics.get().taEvent(event_name, params.jsonObject());
    }

    /**
     * 显示防沉迷窗口
     * @param ac Activity
     * @param callback 回调
     */
    public void showAntiAddictionDialog(Activity ac, AntiAddictionCallback callback) {
        Sdk.getInstance().getGameWindowManager().showAntiAddictionDialog(ac, callback);
    }

    /**
     * 调用防沉迷接口
     * @param age 年龄
     * @param callback 防沉迷回调
     */
    public void antiAddiction(int age, AntiAddictionCallback callback) {
        // When the AntiAddiction listener's onPlayEnd fires, the dialog is shown on the current
        // activity. If there is no valid activity, onExit is called directly, so the game still
        // gets the exit signal without any UI.
        new AntiAddiction().antiAddiction(age, new AntiAddiction.AntiAddictionListener() {
            @Override
            public void onPlayEnd() {
                Activity activity = Common.get().getActivityManager().getActivity();
                if (ActivityManager.isValid(activity)) {
                    showAntiAddictionDialog(activity, callback);
                } else {
                    callback.onExit();
                }
            }
        });
    }

    /**
     * 防沉迷回调接口
     */
    public interface AntiAddictionCallback {
        /**
         * 退出游戏
         */
        void onExit();
    }

    /**
     * 渠道初始化
     * 必须实现本方法
     *
     * @param ac Activity
     */
    public abstract void init(Activity ac, EventPenetrateCallback callback);

    public abstract void acceptAgreement(Activity ac);

    /**
     * UI 登录界面
     *登录
     * @param ac Activity
     * @param signature The signature  for the user
     * @param loginType The login type
     */
    public abstract void login(Activity ac, String signature, int loginType);

    /**
     * 账号登录成功（登录或账号继承）后调用；渠道可重写，先完成自己的校验（如实名认证与防沉迷）再通知游戏
     */
    public void loginComplete(Activity ac, UserInfo userInfo) {
        WelneVia.getInstance().loginComplete(userInfo);
    }

    /**
     * 上次登录
     * 登录非渠道帐户往登录账号服务器， 渠道账号主动调用渠道 的登录方法。
     *
     * @param userInfo UserInfo
     * @param callback 返回数据
     */
    public void loginRecord(Activity ac, UserInfo userInfo, String signature, final WelneViaListener<BambooUserInfo> callback) {
        // The user is stored here and in Common before the request, so both stay set even if the
        // request fails.
        mUserInfo = userInfo;
        Common.get().setUserInfo(mUserInfo);
        // Read before the request; an empty value means bamboo_device_launch_time is left out of
        // the super properties.
        String ts = SPHelper.get("bamboo_device_ts","");
        HttpClient.loginRecord(Sdk.getInstance().mAdvertId, signature, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    JSONObject data = response.getJSONObject("data");
                    // Both ctime strings are saved only when bamboo_account_ctime is non-empty;
                    // the long form is saved even when it is empty.
                    String acm = data.optString("bamboo_account_ctime","");
                    String acm_long = data.optString("ctime","");
                    if (!acm.isEmpty()){
                        SPHelper.save("bamboo_account_ctime",acm);
                        SPHelper.save("bamboo_account_ctime_long",acm_long);
                    }
                    // A missing data object or user_id throws here; the catch below turns that
                    // into onError(-1, message), and the callback never gets a BambooUserInfo.
                    int userId = data.getInt("user_id");
                    boolean isNew = data.optBoolean("is_new");
                    // userInfo may be null, in which case these flags are skipped. optInt returns
                    // 0 for a missing key, so an absent is_real_auth means not real-authenticated.
                    if (userInfo != null) {
                        userInfo.setNew(isNew);
                        userInfo.setAge(data.optInt("age"));
                        userInfo.setRealAuth(data.optInt("is_real_auth") == 1);
                    }
                    String token = data.optString("token");
                    boolean isWhiteList = data.optBoolean("is_white");
                    String openId = data.optString("open_id");
                    // Both channelOpenId and extra default to an empty string when the key is
                    // absent.
                    String channelOpenId = "";
                    if (data.has("channel_user_id")) {
                        channelOpenId = data.getString("channel_user_id");
                    }
                    String extra = "";
                    if (data.has("extra")) {
                        extra = data.getString("extra");
                    }
                    // A value of 0 means no register time, because account_register_time is added
                    // only when the value is positive.
                    long register_time = 0;
                    if (data.has("ctime")) {
                        register_time = data.getLong("ctime");
                    }
                    // An empty result leaves bamboo_account_ctime out of both the super properties
                    // and the set-once user property.
                    String created = TimeHelper.normalizeDateTime(acm, acm_long);

                    // These are global DeviceInfo values; Sdk.getUid reads the user id back from
                    // here.
                    DeviceInfo.setUserId(userId);
                    DeviceInfo.setOpenId(openId);
                    JSONObject superProperty = new JSONObject();
                    superProperty.put("bamboo_user_id", userId);
                    superProperty.put("open_id", openId);
                    superProperty.put("bamboo_open_id", openId);
                    superProperty.put("channel_open_id", channelOpenId);
                    if (!("").equals(ts)){
                        String deviceOpenTime = BambooAnalytics.get().getAdvertAdapter().formatRegionTime(ts);
                        superProperty.put("bamboo_device_launch_time", deviceOpenTime);
                    }
                    if (!created.isEmpty()){
                        superProperty.put("bamboo_account_ctime", created);
                    }
                    if (register_time>0){
                        superProperty.put("account_register_time", BambooAnalytics.get().getAdvertAdapter().formatRegionTime(String.valueOf(register_time)));
                    }
                    // The same object is set as the super properties and also passed explicitly to
                    // the register and login events below.
                    BambooAnalytics.get().setBBSuperProperties(superProperty);
                    // Only a new account logs the register event, which comes before the login
                    // event. The account creation time is written with set-once, so later logins
                    // do not overwrite it.
                    if (isNew) {
                        BambooAnalytics.get().taEvent("bamboo_account_register", superProperty);
                        if (!created.isEmpty()){
                            JSONObject properties = new JSONObject();
                            properties.put("bamboo_account_ctime", created);
                            BambooAnalytics.get().taUserSetOnce(properties);
                        }
                    }
                    BambooAnalytics.get().taEvent("bamboo_account_login", superProperty);

                    BambooUserInfo bambooUserInfo = new BambooUserInfo(userId, isNew, false,
                            token, extra, openId, channelOpenId, isWhiteList);
                    // The user info is stored on Sdk before the listener runs, so preOrder and
                    // getBambooUserInfo already see the logged-in user during onComplete.
                    Sdk.getInstance().bambooUserInfo = bambooUserInfo;
                    callback.onComplete(bambooUserInfo);
                } catch (Exception e) {
                    // Any exception in this block ends here, including one thrown from the
                    // listener's onComplete. In that case the listener can receive onError after
                    // onComplete.
                    ErrorReporter.reportException(Sdk.MODLE, "Sdk_loginRecord", e);
                    e.printStackTrace();
                    callback.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String message) {
                // Server failures pass the code and message on unchanged; mUserInfo stays as set
                // before the request.
                callback.onError(code, message);

            }
        });
    }

    /**
     * pre order
     * @param ac Activity
     * @param orderInfo The order information
     * @param currentRoleInfo Current role information
     * @param map Additional parameters
     * @param callback The callback to handle the result
     */
    public void preOrder(Activity ac, OrderInfo orderInfo, RoleInfo currentRoleInfo, HashMap<String, String> map, final WelneViaListener<JSONHelper> callback) {
        //bambooUserInfo 为空时先登录
        if (Sdk.getInstance().bambooUserInfo == null) {
            // Starts a channel login with an empty signature and type -1, but fails this order at
            // once; the caller has to retry the order after login.
            login(ac, "", -1);
            callback.onError(-1, ac.getString(R.string.bamboo_core_sdk_user_empty));
            return;
        }

        // Every response path hides this loading indicator again, on success and on failure.
        Sdk.getInstance().getGameWindowManager().showLoading(ac);
        HttpClient.preOrder(orderInfo, currentRoleInfo, map, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Sdk.getInstance().getGameWindowManager().hideLoading();
                // An exception from the listener's onComplete is only printed; it is not turned
                // into onError.
                JSONHelper jsonHelper = new JSONHelper(result);
                JSONHelper dataHelper = jsonHelper.getJSONObject("data");
                try {
                    callback.onComplete(dataHelper);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String message) {
                Log.d("ChannelInterface", "onFail: " + message);
                Sdk.getInstance().getGameWindowManager().hideLoading();
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });

    }

    /**
     * 上次角色信息，和每次角色变更
     * @param ac Activity
     * @param roleInfo 玩家当前角色信息
     * @param tp 类型
     */
    public void setRoleInfo(Activity ac,RoleInfo roleInfo,int tp){

    }

    /**
     * 用户中心
     * @param ac Activity
     */
    public void userCenter(Activity ac){

    }

    public void customServer(Activity ac){

    }

    /**
     * 切换账号
     * 升级游客账号，
     * @param ac Activity
     */
    public void guestUpgrade(Activity ac){
    }

    /**
     * 退出登录
     * @param ac Activity
     * @param isShowConfirm 是否显示确认框
     */
    public abstract void logout(Activity ac, boolean isShowConfirm);

    /**
     * 支付
     * @param ac Activity
     * @param orderInfo 订单信息
     * @param roleInfo 角色信息
     */
    public abstract void pay(Activity ac, OrderInfo orderInfo, RoleInfo roleInfo);

    /**
     * 退出游戏接口
     * @param ac Activity
     */
    public abstract void exit(Activity ac);

    /**
     * 渠道SDK 支持方法
     * @return 返回支持的方法
     */
    public abstract FunctionStated hasSupport();

    /**
     * @param ac             Activity
     * @param invokeFunction 调用方法根据渠道实现
     * @param params         参数
     * @return 返回参数
     */
    public Object invoke(Activity ac, String invokeFunction, Object... params) {
        // The default returns null for every function name; channels override this and switch on
        // the InvokeName constants.
        return null;
    }

    public void setLanguage(Activity ac, String language){

    }

    /**
     * Each constant's value is the same as its own name.
     */
    public static class InvokeName {
        public static final String ACTION_APP_UPDATE = "ACTION_APP_UPDATE";
        public static final String ACTION_CONSUME_ORDER = "ACTION_CONSUME_ORDER";
        public static final String ACTION_APP_DETAIL = "ACTION_APP_DETAIL";
        public static final String ACTION_STORE_COMMENT = "ACTION_STORE_COMMENT";
        public static final String ACTION_GET_EXTEND = "ACTION_GET_EXTEND";
        public static final String ACTION_SPLASH_BITMAP = "ACTION_SPLASH_BITMAP";
    }

    /**
     * Set by loginRecord at the start of each account login.
     */
    public UserInfo mUserInfo;

    /**
     * 分享
     * @param ac Activity
     * @param sharedContent 分享内容
     * @param callback 回调
     */
    public void shared(Activity ac, SharedContent sharedContent, SharedCallback callback) {

    }

    /**
     * 查询商品详情
     * @param skuId 商品ID
     * @param productType 商品类型
     */
    public void querySkuDetail(String[] skuId, int productType) {
    }
}
