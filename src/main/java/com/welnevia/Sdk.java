package com.welnevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welnevia.cloud.CloudGameManager;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BBPresetProperties;
import com.welnevia.model.BambooUserInfo;
import com.welnevia.strategy.CloudSdkStrategy;
import com.welnevia.strategy.LocalSdkStrategy;
import com.welnevia.strategy.SdkStrategy;
import com.welnevia.ui.GameWindowManager;
import com.welnevia.utils.Helper;
import com.selteto.common.ActivityManager;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.exception.ErrorReporter;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现通用接口同 {@link ChannelInterface}  一样
 * 只负责引用各个渠道 {@link ChannelInterface}   实现的通用方法
 */
public class Sdk {
    /**
     * Chosen once in the constructor. Almost every public call below delegates to it.
     */
    private SdkStrategy strategy;

    private static Sdk _instance;
    private static final String TAG = "Sdk";
    public String taLoginId = "";
    public String mAdvertId;

    public String mInheritId;

    public boolean isSdkInit = false;
    public String currentToken = "";

    /**
     * 通用的
     */
    public final ChannelInterface channelAdapter;
    /**
     * Module tag passed to ErrorReporter.
     */
    public final static String MODLE = "WelneViaAndroid";
    //预设属性数据
    public BBPresetProperties presetProperties;
    /**
     * Set by ChannelInterface.loginRecord on success. preOrder treats null as not logged in.
     */
    public BambooUserInfo bambooUserInfo;
    public boolean isAwaitAgreement;
    public boolean acceptAgreement;

    public RoleInfo currentRoleInfo;

    public BambooNotification mNotification;
    public GameWindowManager mGameWindowManager;

    public BambooNotification getBambooNotification() {

        if (mNotification == null) {
            mNotification = new BambooNotification();
        }

        return mNotification;
    }


    public FunctionStated getFunctionStated() {
        return channelAdapter.hasSupport();
    }


    private Sdk() {
        // The configured channel is read once, on the first getInstance() call, and never re-read.
        channelAdapter = Helper.LoadAdapter(AppConfig.getInstance().getSdkChannel());
        // Cloud service packages get CloudSdkStrategy. All others get LocalSdkStrategy.
        if (CloudGameManager.isCloudServicePackage()) {
            strategy = new CloudSdkStrategy();
        } else {
            strategy = new LocalSdkStrategy();
        }
    }

    /**
     * Created on the first call and reused afterwards. The channel adapter and strategy are fixed
     * at that moment.
     */
    public static Sdk getInstance() {
        if (_instance == null)
            _instance = new Sdk();
        return _instance;

    }

    public void init(Activity ac) {
        // The cloud manager is initialised with a null callback before the strategy on every init
        // call.
        CloudGameManager.get().init(ac, null);
        strategy.init(ac);
    }


    public void acceptAgreement(Activity activity, boolean status) {
        strategy.acceptAgreement(activity, status);
    }
    /**
     * 显示本地推送通知
     * @param ac             Activity
     * @param id             通知ID
     * @param hours          延迟时间
     * @param background     大图标路径
     * @param title          标题
     * @param content        消息内容
     */
    public void showNotification(Activity ac, int id, int hours, String background, String title, String content) {
        strategy.showNotification(ac, id, hours, background, title, content);
    }
    /**
     * 删除推送通知
     * @param context       当前Activity上下文
     * @param ids           通知ID数组
     */
    public void cancelNotification(Context context, List<Integer> ids) {
        strategy.cancelNotification(context, ids);
    }
    /**
     * 账号信息迁移
     * @param ac             Activity
     */
    public void accountInherit(Activity ac) {
        strategy.accountInherit(ac);
    }
    /**
     * 应用商店商店好评
     * @param ac             Activity
     */
    public void appStoreComment(Activity ac) {
        strategy.appStoreComment(ac);
    }

    /**@param ac             Activity
     * @param function 调用方法根据渠道实现
     * @param params         参数*/
    public void invokeChannelFunction(Activity ac, String function,  Object... params) {
        strategy.invokeChannelFunction(ac, function, params);
    }
    /**
     * 显示隐藏浮窗
     * @param ac             Activity
     * @param isShow         浮窗显示开关*/
    public void enableFloatBall(Activity ac, boolean isShow) {
        strategy.enableFloatBall(ac,isShow);
    }
    /**
     * 登录
     * @param ac             Activity
     * */
    public void login(Activity ac) {
        strategy.login(ac);
    }

    public void loginWithType(Activity ac, int loginType) {
        strategy.loginWithType(ac, loginType);
    }

    /**
     * 用户中心
     * @param ac Activity
     */
    public void userCenter(Activity ac) {
        strategy.userCenter(ac);
    }

    /**
     * 分享
     * @param ac Activity
     * @param sharedContent 分享内容
     * @param callback 回调
     */
    public void shared(Activity ac, SharedContent sharedContent, SharedCallback callback) {
        strategy.shared(ac, sharedContent, callback);
    }

    /**
     * 客服
     * @param ac Activity
     */
    public void customServer(Activity ac) {
        strategy.customServer(ac);
    }

    /**
     *升级账号
     * @param ac Activity
     */
    public void guestUpgrade(Activity ac) {
        strategy.guestUpgrade(ac);
    }

    /**
     * 登出
     * @param ac Activity
     * @param isShowConfirm 是否显示确认框
     */
    public void logout(Activity ac, boolean isShowConfirm) {
        strategy.logout(ac, isShowConfirm);
    }

    /**
     * 登出无窗
     * @param ac Activity
     */
    public void logoutWithoutPop(Activity ac) {
        strategy.logoutWithoutPop(ac);
    }

    /**
     * 本地登出无窗
     * @param ac Activity
     */
    public void logoutWithoutPopLocal(Activity ac) {
        // This bypasses the strategy and logs out through the channel adapter directly. The logout
        // event is sent first, with the current open id.
        JSONObject properties = new JSONObject();
        try {
            properties.put("open_id", DeviceInfo.getOpenId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BambooAnalytics.get().taEvent("bamboo_account_logout", properties);
        // Clears the stored AcceptAgreement flag before the channel logout.
        SPHelper.saveParams(ac,"AcceptAgreement",false);
        // Channel logout errors are reported and printed, not rethrown.
        try {
            channelAdapter.logout(ac, false);
        } catch (Exception e) {
            ErrorReporter.reportException(MODLE, "Sdk_logout", e);
            e.printStackTrace();
        }
    }

    /**
     * 设置角色信息
     * @param ac Activity
     * @param roleInfo 玩家当前角色信息
     * @param tp 类型
     */
    public void setRoleInfo(Activity ac, RoleInfo roleInfo, int tp) {
        strategy.setRoleInfo(ac, roleInfo, tp);
    }

    /**
     * 获取用户信息
     */
    public BambooUserInfo getBambooUserInfo() {
        return bambooUserInfo;
    }
    /**
     * 获取账户ID
     */
    public int getUid() {
        // Reads DeviceInfo, which loginRecord sets, not bambooUserInfo.
        return DeviceInfo.getUserId();
    }


    /**
     * 扩展功能
     */
    public void getExtend(Activity ac,String type,String params) {
        strategy.getExtend(ac,type,params);
    }

    /**
     * 读取SDK持久化参数
     * @param ac Activity
     * @param key 键
     */
    public void getStorage(Activity ac,String key) {
        strategy.getStorage(ac,key);
    }

    /**
     * 设置SDK持久化参数
     * @param ac Activity
     * @param key 键
     * @param value 值
     */
    public void setStorage(Activity ac,String key, String value) {
        strategy.setStorage(ac,key,value);
    }

    /**
     * 充值
     * @param ac Activity
     * @param orderInfo 订单信息
     * @param currentRoleInfo  游戏传过来的角色信息
     */
    public void pay(Activity ac, OrderInfo orderInfo, RoleInfo currentRoleInfo) {
        strategy.pay(ac, orderInfo, currentRoleInfo);
    }

    /**
     * 查询商品详情
     * @param skuId 商品ID
     * @param productType 商品类型
     */
    public void querySkuDetail(String[] skuId, int productType) {
        strategy.querySkuDetail(skuId, productType);
    }

    /**
     * 退出游戏
     * @param ac Activity
     */
    public void exit(Activity ac) {
        strategy.exit(ac);
    }

    /**
     * 重启
     * @param ac Activity
     */
    public void onRestart(Activity ac) {
        strategy.onRestart(ac);
    }

    /**
     * 新的意图
     * @param ac     Activity
     * @param intent 意图
     */
    public void onNewIntent(Activity ac, Intent intent) {
        strategy.onNewIntent(ac, intent);
    }

    /**
     * 活动结果
     * @param ac          Activity
     * @param requestCode 请求代码
     * @param resultCode  结果代码
     * @param intent      意图
     */
    public void onActivityResult(Activity ac, int requestCode, int resultCode, Intent intent) {
        strategy.onActivityResult(ac, requestCode, resultCode, intent);
    }

    /**
     * 请求权限结果
     * @param ac           Activity
     * @param requestCode  请求代码
     * @param permissions  权限数组
     * @param grantResults 授权结果
     */
    public void onRequestPermissionsResult(Activity ac, int requestCode, String[] permissions, int[] grantResults) {
        strategy.onRequestPermissionsResult(ac, requestCode, permissions, grantResults);
    }

    /**
     * 改变语言
     * @param context 上下文
     * @param locale  本地化
     */
    public void changeLanguage(Context context, Locale locale) {
        strategy.changeLanguage(context, locale);
    }

    /**
     * 设置语言
     * @param context 上下文
     * @param appLan  应用程序语言
     */
    public void setLanguage(Context context, String appLan) {
        strategy.setLanguage(context, appLan);
    }

    /**
     * 打开页面
     * @param ac Activity
     * @param tp 页面类型
     * @param url 页面URL
     */
    public void openPage(Activity ac, int tp, String url) {
        strategy.openPage(ac, tp, url);
    }

    /**
     * 开启显示加载
     * @param ac
     */
    public void showLoading(Activity ac) {
        // Unlike getGameWindowManager(), this never creates the window manager. Nothing is shown
        // if it does not exist yet or the activity is not valid.
        if (ActivityManager.isValid(ac)){
            if (mGameWindowManager != null){
                mGameWindowManager.showLoading(ac);
            }
        }
    }

    /**
     * 关闭加载提示
     */
    public void hideLoading() {
        // Does nothing until the window manager has been created.
        if (mGameWindowManager != null){
            mGameWindowManager.hideLoading();
        }
    }


    /**
     * 自动换成activity
     *
     * @return gameWindowManager
     */
    public GameWindowManager getGameWindowManager() {
        // Only the first call binds an activity, the one tracked at that moment. Later calls
        // return the same instance.
        if (mGameWindowManager == null) {
            Activity activity = Common.get().getActivityManager().getActivity();
            mGameWindowManager = new GameWindowManager(activity);
        }
        return mGameWindowManager;
    }

    /**
     * 查询订单
     * @param order_id 订单ID
     * @param callback 回调
     */
    public void orderQuery(String order_id, final WelneViaListener<JSONHelper> callback) {
        strategy.orderQuery(order_id, callback);
    }

    /**
     * 跳转到 Google Play 或其他应用商店
     *
     * @param ac
     */
    public void openAppStore(Activity ac) {
        strategy.openAppStore(ac);
    }


    /**
     * 获取手机刘海屏的高度
     *
     * @param ac
     */
    public void deviceNotch(Activity ac) {
        strategy.deviceNotch(ac);
    }

    /**
     * 获取设备档次
     */
    public String getDeviceLevel(Activity ac) {
        // The level is returned as its String.valueOf text.
        return String.valueOf(DeviceHelper.judgeDeviceLevel());
    }

    /**
     * 获取进程内存
     */
    public int getProcessMemory(Activity ac) {
        return DeviceHelper.getProcessMemory();
    }

}
