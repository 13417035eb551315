/*
 * Carries out each SDK call inside this process. Channel-specific work goes to the channel adapter
 * held by Sdk, while notifications, storage, pages, language and analytics events use the SDK's
 * own helpers. Outcomes are reported through WelneVia's complete/fail methods or listeners rather
 * than through return values. State shared between calls lives on the Sdk singleton, for example
 * isSdkInit, acceptAgreement, currentRoleInfo and bambooUserInfo. isSdkInit is set only after both
 * the advert module and the channel have initialised, and agreement acceptance is the step where
 * both of them start working and the choice is saved across launches.
 */
package com.welnevia.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.mibelix.game.BambooUnityPlayer;
import com.welnevia.AdvertInterface;
import com.welnevia.BambooAnalytics;
import com.welnevia.ChannelInterface;
import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BambooUserInfo;
import com.welnevia.net.HttpClient;
import com.welnevia.utils.NotchUtils;
import com.welnevia.utils.Storage;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.exception.ErrorReporter;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.HttpCallback;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地包：经渠道适配器、SDK 页面、通知、存储和统计完成每个调用，结果经 WelneVia 发给 Unity
 */
public class LocalSdkStrategy implements SdkStrategy {
    /**
     * openPage 的 tp：协议列表页；其他值打开 url 网页
     */
    public static final int PAGE_AGREEMENT_LIST = 1;
    /**
     * setRoleInfo 的 tp：创建角色、进入游戏，各发对应的角色统计事件
     */
    public static final int ROLE_CREATE = 1;
    public static final int ROLE_ENTER = 2;
    /**
     * Preference key that records acceptance; once it is true, acceptAgreement skips the dialog
     * even when showAgreement is requested.
     */
    private static final String KEY_ACCEPT_AGREEMENT = "AcceptAgreement";

    /**
     * Moves the post-acceptance steps, which touch the channel and the view tree, onto the main
     * thread whatever thread the advert callback runs on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read from Sdk on every use, so a replaced adapter is picked up by the next call.
     */
    private static ChannelInterface channel() {
        return Sdk.getInstance().channelAdapter;
    }

    @Override
    public void init(Activity ac) {
        // Common is initialised only once, with the application context; a later init keeps the
        // context it already has.
        if (Common.get().getContext() == null) {
            Common.get().init(ac.getApplicationContext());
        }
        // Device info and ids are initialised before getOaid is read into mAdvertId on the
        // following lines.
        DeviceInfo.initDeviceInfo();
        DeviceInfo.initDeviceIds();
        final Sdk sdk = Sdk.getInstance();
        sdk.mAdvertId = DeviceInfo.getOaid();
        sdk.isAwaitAgreement = AppConfig.getInstance().isAwaitAgreement();
        sdk.getGameWindowManager();
        final AdvertInterface advert = BambooAnalytics.get().getAdvertAdapter();
        advert.setFCMNotificationListener(WelneVia.getInstance().getFCMNotificationListener());
        advert.init(ac, new WelneViaListener<Void>() {
            @Override
            public void onComplete(Void result) {
                sdk.presetProperties = advert.getBBPresetProperties();
                // A throw from channel init becomes initFail with code -1, so isSdkInit stays
                // false and initSuccess is not sent.
                try {
                    channel().init(ac, null);
                    // The flag is set before initSuccess, so code reacting to success already sees
                    // the SDK as initialised.
                    sdk.isSdkInit = true;
                    WelneVia.getInstance().initSuccess();
                } catch (Exception e) {
                    ErrorReporter.reportException(Sdk.MODLE, "Sdk_init", e);
                    WelneVia.getInstance().initFail(-1, e.getMessage());
                }
            }

            @Override
            public void onError(int code, String msg) {
                // An advert init failure skips channel init entirely; its code and message pass
                // through unchanged.
                WelneVia.getInstance().initFail(code, msg);
            }
        });
    }

    @Override
    public void acceptAgreement(final Activity ac, boolean showAgreement) {
        // Example: with showAgreement true and the stored flag already true, no dialog is shown
        // and acceptance runs at once; with showAgreement false, acceptance runs even if the flag
        // was never saved.
        if (showAgreement && !SPHelper.getParams(ac, KEY_ACCEPT_AGREEMENT, false)) {
            Sdk.getInstance().getGameWindowManager().showAgreementFragment(ac, new WelneViaListener<Void>() {
                @Override
                public void onComplete(Void result) {
                    agreementAccepted(ac);
                }

                @Override
                public void onError(int code, String msg) {
                    // Declining or failing in the dialog reports acceptAgreementFail and saves
                    // nothing, so the dialog appears again on the next request.
                    WelneVia.getInstance().acceptAgreementFail(code, msg);
                }
            });
        } else {
            agreementAccepted(ac);
        }
    }

    /**
     * 同意协议后：统计模块和渠道开始工作，保存同意状态，Unity 开始监听来电
     */
    private void agreementAccepted(final Activity ac) {
        // The advert module accepts first. The channel, the saved flag and Sdk.acceptAgreement
        // follow only if it succeeds, so on failure the stored flag stays unchanged.
        BambooAnalytics.get().getAdvertAdapter().acceptAgreement(ac, new WelneViaListener<Void>() {
            @Override
            public void onComplete(Void result) {
                mMainHandler.post(() -> {
                    channel().acceptAgreement(ac);
                    SPHelper.saveParams(ac, KEY_ACCEPT_AGREEMENT, true);
                    Sdk.getInstance().acceptAgreement = true;
                    // Searches the whole view tree from the decor view; if no player view exists
                    // that step is skipped, but completion is still reported.
                    BambooUnityPlayer player = findPlayer(ac.getWindow().getDecorView());
                    if (player != null) {
                        player.acceptAgreement();
                    }
                    WelneVia.getInstance().acceptAgreementComplete();
                });
            }

            @Override
            public void onError(int code, String msg) {
                WelneVia.getInstance().acceptAgreementFail(code, msg);
            }
        });
    }

    /**
     * Depth-first search that returns the first match in child order, or null; a view that is not
     * a ViewGroup and not a player ends its branch.
     */
    private static BambooUnityPlayer findPlayer(View view) {
        if (view instanceof BambooUnityPlayer) {
            return (BambooUnityPlayer) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BambooUnityPlayer player = findPlayer(group.getChildAt(i));
                if (player != null) {
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * hours 为延迟的小时数
     */
    @Override
    public void showNotification(Activity ac, int id, int hours, String largeIconPath, String title, String content) {
        // The delay is converted to seconds, e.g. 2 hours becomes 7200; the small icon resource
        // and the true flag are the same for every notification.
        Sdk.getInstance().getBambooNotification().notification(ac, id, hours * 3600,
                R.drawable.bamboo_notify_small_icon, largeIconPath, true, title, content);
    }

    @Override
    public void cancelNotification(Context context, List<Integer> ids) {
        Sdk.getInstance().getBambooNotification().cancel(context, ids);
    }

    /**
     * 以 Sdk.mInheritId 迁移账号：服务器返回的账号成为当前登录账号，与登录一样经渠道的 loginComplete 通知游戏
     */
    @Override
    public void accountInherit(final Activity ac) {
        HttpClient.loginInherit(Sdk.getInstance().mInheritId, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Missing fields fall back to defaults: user id 0, empty strings and a false
                // white-list flag; age defaults to 0, and real auth is true only when is_real_auth
                // equals 1.
                JSONHelper data = new JSONHelper(result).getJSONObject("data");
                BambooUserInfo user = new BambooUserInfo(data.getInt("user_id", 0), false, false,
                        data.opt("token", ""), data.opt("extra", ""), data.opt("open_id", ""),
                        data.opt("channel_user_id", ""), data.opt("is_white", false));
                // The server's numeric user id is stored as text, e.g. 1024 becomes "1024".
                UserInfo userInfo = new UserInfo();
                userInfo.setUserID(String.valueOf(user.getUserId()));
                userInfo.setOpenId(user.getOpenId());
                userInfo.setToken(user.getToken());
                userInfo.setChannelUserId(user.getChannelUserId());
                userInfo.setAge(data.getInt("age", 0));
                userInfo.setRealAuth(data.getInt("is_real_auth", 0) == 1);
                // The same UserInfo is placed on the channel, Common, DeviceInfo and Sdk before
                // loginComplete, so anything reached from loginComplete already sees the inherited
                // account.
                channel().mUserInfo = userInfo;
                Common.get().setUserInfo(userInfo);
                DeviceInfo.setUserId(user.getUserId());
                DeviceInfo.setOpenId(user.getOpenId());
                Sdk.getInstance().bambooUserInfo = user;
                channel().loginComplete(ac, userInfo);
            }

            @Override
            public void onFail(int code, String msg) {
                // A failed inherit request is reported as a login failure, the same call the
                // TapTap adapter uses when its login fails.
                WelneVia.getInstance().loginFail(code, msg);
            }
        });
    }

    @Override
    public void appStoreComment(Activity ac) {
        channel().invoke(ac, ChannelInterface.InvokeName.ACTION_STORE_COMMENT);
    }

    @Override
    public void invokeChannelFunction(Activity ac, String function, Object... params) {
        channel().invoke(ac, function, params);
    }

    @Override
    public void enableFloatBall(Activity ac, boolean isShow) {
        channel().enableFloatBall(ac, isShow);
    }

    @Override
    public void login(Activity ac) {
        // -1 is the login type used when the caller gives none; an override of loginWithType
        // receives it too.
        loginWithType(ac, -1);
    }

    @Override
    public void loginWithType(Activity ac, int loginType) {
        // The signature argument is always sent empty from this path.
        channel().login(ac, "", loginType);
    }

    @Override
    public void userCenter(Activity ac) {
        channel().userCenter(ac);
    }

    @Override
    public void shared(Activity ac, SharedContent sharedContent, SharedCallback callback) {
        channel().shared(ac, sharedContent, callback);
    }

    @Override
    public void customServer(Activity ac) {
        channel().customServer(ac);
    }

    @Override
    public void guestUpgrade(Activity ac) {
        channel().guestUpgrade(ac);
    }

    /**
     * 需要确认时由渠道弹框，确认后走 {@link Sdk#logoutWithoutPop}
     */
    @Override
    public void logout(Activity ac, boolean isShowConfirm) {
        if (isShowConfirm) {
            channel().logout(ac, true);
        } else {
            logoutWithoutPop(ac);
        }
    }

    @Override
    public void logoutWithoutPop(Activity ac) {
        // The open id is read before channel().logout runs, because the TapTap adapter's logout
        // resets it; if the put fails, the event is still sent without it.
        JSONObject properties = new JSONObject();
        try {
            properties.put("open_id", DeviceInfo.getOpenId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BambooAnalytics.get().taEvent("bamboo_account_logout", properties);
        channel().logout(ac, false);
    }

    @Override
    public void setRoleInfo(Activity ac, RoleInfo roleInfo, int tp) {
        // Saved on Sdk first; then the channel and the server receive the same role and tp.
        Sdk.getInstance().currentRoleInfo = roleInfo;
        channel().setRoleInfo(ac, roleInfo, tp);
        HttpClient.sendRoleInfo(roleInfo, tp);
        // Only ROLE_CREATE (1) and ROLE_ENTER (2) produce an analytics event; any other tp, e.g.
        // 3, goes to the channel and the server without one.
        if (tp == ROLE_CREATE || tp == ROLE_ENTER) {
            JSONHelper properties = new JSONHelper()
                    .put("role_id", roleInfo.getRoleId())
                    .put("server_id", roleInfo.getServerId())
                    .put("role_level", roleInfo.getRoleLevel())
                    .put("role_name", roleInfo.getRoleName())
                    .put("role_power", roleInfo.getRolePower())
                    .put("vip_level", roleInfo.getVipLevel())
                    .put("server_name", roleInfo.getServerName())
                    .put("server_area", roleInfo.getServerArea());
            BambooAnalytics.get().taEvent(tp == ROLE_CREATE ? "bamboo_role_create" : "bamboo_role_enter", properties.jsonObject());
        }
    }

    /**
     * 渠道返回 null 表示不支持该类型
     */
    @Override
    public void getExtend(Activity ac, String type, String params) {
        // A non-null channel result is sent as its toString, e.g. a JSONHelper becomes its text
        // form.
        Object info = channel().invoke(ac, ChannelInterface.InvokeName.ACTION_GET_EXTEND, type, params);
        if (info != null) {
            WelneVia.getInstance().getExtendListener().onSuccess(type, info.toString());
        } else {
            WelneVia.getInstance().getExtendListener().onFailed(type, "not supported: " + type);
        }
    }

    @Override
    public void getStorage(Activity ac, String key) {
        // Values are scoped by the current user id as text; after a TapTap logout that id is 0, so
        // reads use the key space of user "0". The result arrives through WelneVia's storage
        // listener.
        Storage.getServerKey(ac, String.valueOf(DeviceInfo.getUserId()), key, WelneVia.getInstance().getStorageListener());
    }

    @Override
    public void setStorage(Activity ac, String key, String value) {
        // Writes use the same user-id scoping as getStorage, so a value written before login is
        // not visible after logging in.
        Storage.setServerKey(ac, String.valueOf(DeviceInfo.getUserId()), key, value, true);
    }

    @Override
    public void pay(Activity ac, OrderInfo orderInfo, RoleInfo roleInfo) {
        channel().pay(ac, orderInfo, roleInfo);
    }

    @Override
    public void querySkuDetail(String[] skuId, int productType) {
        channel().querySkuDetail(skuId, productType);
    }

    @Override
    public void exit(Activity ac) {
        channel().exit(ac);
    }

    /**
     * 由 RestartProxyActivity（独立进程）重新拉起游戏，然后结束本进程
     */
    @Override
    public void onRestart(Activity ac) {
        // The proxy is named by class string, and NEW_TASK starts it in its own task. killProcess
        // comes last so that startActivity and finish are issued before the process ends.
        Intent intent = new Intent();
        intent.setClassName(ac, "com.mibelix.game.RestartProxyActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ac.startActivity(intent);
        ac.finish();
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onNewIntent(Activity ac, Intent intent) {
        // Replaces the activity's intent so later getIntent calls return the newest one.
        ac.setIntent(intent);
    }

    @Override
    public void onActivityResult(Activity ac, int requestCode, int resultCode, Intent intent) {
        Common.get().onActivityResult(ac, requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(Activity ac, int requestCode, String[] permissions, int[] grantResults) {
        Common.get().onRequestPermissionsResult(ac, requestCode, permissions, grantResults);
    }

    @Override
    public void changeLanguage(Context context, Locale locale) {
        // Saved first, then applied to the default locale and to this context's resources only.
        Storage.saveLanguage(context, locale);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // The channel is told only when an Activity is passed; it receives the language tag, e.g.
        // zh-CN for Chinese (China).
        if (context instanceof Activity) {
            channel().setLanguage((Activity) context, locale.toLanguageTag());
        }
    }

    @Override
    public void setLanguage(Context context, String appLan) {
        // Parses a tag such as "en-US" and reuses changeLanguage, so the storage and channel steps
        // are the same.
        changeLanguage(context, Locale.forLanguageTag(appLan));
    }

    @Override
    public void openPage(Activity ac, int tp, String url) {
        // tp 1 shows the agreement list and ignores url; any other tp, e.g. 0, opens url in the
        // web page fragment.
        if (tp == PAGE_AGREEMENT_LIST) {
            Sdk.getInstance().getGameWindowManager().showAgreementListFragment(ac);
        } else {
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(ac, url, "");
        }
    }

    @Override
    public void orderQuery(String orderId, final WelneViaListener<JSONHelper> callback) {
        HttpClient.orderQuery(orderId, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // Only the data object of the response reaches the callback; a failure passes the
                // server's code and message through.
                callback.onComplete(new JSONHelper(result).getJSONObject("data"));
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    @Override
    public void openAppStore(Activity ac) {
        // The app store page and the store comment go through channel invoke with different action
        // names; the TapTap adapter treats both alike.
        channel().invoke(ac, ChannelInterface.InvokeName.ACTION_APP_DETAIL);
    }

    @Override
    public void deviceNotch(Activity ac) {
        NotchUtils.getNotch(ac, WelneVia.getInstance().getNotchListener());
    }
}
