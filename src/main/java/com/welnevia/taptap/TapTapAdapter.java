/*
 * Connects the SDK's channel contract to the TapTap login and billing libraries. Login chains
 * TapTap authorisation, the account server record and an anti-addiction check before WelneVia is
 * told the login is complete. Logout clears the user from this adapter, Common, Sdk, DeviceInfo
 * and analytics. Payments first create a server order and use its order id for the TapTap
 * purchase, while each outcome is reported with the game's cp order id. invoke covers update
 * checks, store pages and account details, and returns null for any action it does not handle.
 */
package com.welnevia.taptap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.taptap.sdk.billing.TapTapBilling;
import com.taptap.sdk.login.TapTapLogin;
import com.welnevia.BambooAnalytics;
import com.welnevia.ChannelInterface;
import com.welnevia.FunctionStated;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BambooUserInfo;
import com.welnevia.taptap.auth.AntiAddictionManager;
import com.welnevia.ui.BambooDialog;
import com.welnevia.update.UpdateApp;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.EventPenetrateCallback;
import com.selteto.common.SDKLog;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;

/**
 * TapTap 渠道：先用 TapTap 登录，再到账号服务器 loginRecord；支付先 preOrder 再走渠道支付
 */
public class TapTapAdapter extends ChannelInterface {
    private static final String TAG = "TapTapAdapter";
    /**
     * getExtend 支持的类型：当前 TapTap 账号
     */
    public static final String EXTEND_ACCOUNT = "account";

    @Override
    public void init(Activity ac, EventPenetrateCallback callback) {
        // Nothing is set up here; TapTap login is initialised only in acceptAgreement.
        SDKLog.i(TAG, "init");
    }

    /**
     * 用户同意协议后才初始化 TapTap 登录
     */
    @Override
    public void acceptAgreement(Activity ac) {
        TapTapLogin.init(ac, AppConfig.getInstance().getChannelAppId());
    }

    @Override
    public void login(final Activity ac, String signature, int loginType) {
        // Only the public_profile scope is requested; signature and loginType are not used by this
        // adapter.
        TapTapLogin.loginWithScopes(ac, new String[]{"public_profile"}, new TapTapLogin.Callback() {
            @Override
            public void onSuccess(TapTapLogin.TapTapAccount account) {
                // userInfo is created before the server call and completed in place from
                // loginRecord's result, so the same object reaches loginComplete.
                UserInfo userInfo = new UserInfo();
                userInfo.setAccountType("taptap");
                userInfo.setChannelUserId(account.getOpenId());
                userInfo.setUserName(account.getName());
                // The TapTap identity and access token are sent to the account server as one JSON
                // string.
                JSONHelper data = new JSONHelper()
                        .put("open_id", account.getOpenId())
                        .put("union_id", account.getUnionId())
                        .put("name", account.getName())
                        .put("access_token", account.getAccessToken());
                loginRecord(ac, userInfo, data.toString(), new WelneViaListener<BambooUserInfo>() {
                    @Override
                    public void onComplete(BambooUserInfo bambooUserInfo) {
                        userInfo.setUserID(String.valueOf(bambooUserInfo.getUserId()));
                        userInfo.setOpenId(bambooUserInfo.getOpenId());
                        userInfo.setToken(bambooUserInfo.getToken());
                        // The server user id, e.g. 1024, becomes the analytics login id "1024";
                        // logout clears it again.
                        Sdk.getInstance().taLoginId = String.valueOf(bambooUserInfo.getUserId());
                        BambooAnalytics.get().getAdvertAdapter().taLogin(Sdk.getInstance().taLoginId);
                        loginComplete(ac, userInfo);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        WelneVia.getInstance().loginFail(code, msg);
                    }
                });
            }

            @Override
            public void onCancel() {
                WelneVia.getInstance().loginCancel();
            }

            @Override
            public void onFail(Exception e) {
                // An exception from TapTap login maps to code -1 with the exception's message.
                WelneVia.getInstance().loginFail(-1, e.getMessage());
            }
        });
    }

    /**
     * 实名认证与防沉迷通过后才算登录完成（登录与账号继承都经过这里）
     */
    @Override
    public void loginComplete(final Activity ac, final UserInfo userInfo) {
        // A new manager is made for each check. onSwitchAccount logs out without a prompt and then
        // starts a fresh login, and onExitGame goes to Sdk.exit; only onComplete reports a
        // successful login.
        new AntiAddictionManager().antiAddiction(userInfo, new AntiAddictionManager.AntiAddictionCallback() {
            @Override
            public void onComplete() {
                WelneVia.getInstance().loginComplete(userInfo);
            }

            @Override
            public void onSwitchAccount() {
                Sdk.getInstance().logoutWithoutPop(ac);
                Sdk.getInstance().login(ac);
            }

            @Override
            public void onExitGame() {
                Sdk.getInstance().exit(ac);
            }
        });
    }

    /**
     * 需要确认时先弹框，确认后经 Sdk.logoutWithoutPop 登出
     */
    @Override
    public void logout(final Activity ac, boolean isShowConfirm) {
        if (isShowConfirm) {
            // Returns right after posting the dialog, so nothing is cleared until the user
            // confirms; cancel only closes the dialog.
            ac.runOnUiThread(() -> {
                final BambooDialog dialog = new BambooDialog(ac);
                dialog.setContent(ac.getString(com.welnevia.R.string.bamboo_core_sdk_logout_confirm))
                        .setCancelBtn(ac.getString(com.welnevia.R.string.bamboo_core_sdk_cancel), dialog::dismiss)
                        .setConfirmBtn(ac.getString(com.welnevia.R.string.bamboo_core_sdk_confirm), () -> {
                            dialog.dismiss();
                            Sdk.getInstance().logoutWithoutPop(ac);
                        });
                dialog.show();
            });
            return;
        }
        // Undoes each piece of login state in turn, ending with the analytics logout, and then
        // reports logoutComplete.
        TapTapLogin.logout();
        mUserInfo = null;
        Common.get().setUserInfo(null);
        Sdk.getInstance().bambooUserInfo = null;
        Sdk.getInstance().taLoginId = "";
        DeviceInfo.setUserId(0);
        DeviceInfo.setOpenId("");
        BambooAnalytics.get().getAdvertAdapter().taLogout();
        WelneVia.getInstance().logoutComplete();
    }

    @Override
    public void pay(final Activity ac, final OrderInfo orderInfo, RoleInfo roleInfo) {
        // Captured before preOrder so that every callback reports the game's own order id.
        final String cpOrderId = orderInfo.getCpOrderId();
        preOrder(ac, orderInfo, roleInfo, null, new WelneViaListener<JSONHelper>() {
            @Override
            public void onComplete(JSONHelper data) {
                // The server's order_id, not the cp order id, is given to TapTap billing and
                // becomes the first argument of payComplete; the channel order id returned by
                // TapTap is not reported.
                final String orderId = data.getString("order_id");
                // Billing is started on the UI thread, whichever thread delivered the preOrder
                // result.
                ac.runOnUiThread(() -> TapTapBilling.pay(ac, orderId, orderInfo.getItemId(), new TapTapBilling.Callback() {
                    @Override
                    public void onSuccess(String channelOrderId) {
                        WelneVia.getInstance().payComplete(orderId, cpOrderId, orderInfo.getExtra());
                    }

                    @Override
                    public void onCancel() {
                        WelneVia.getInstance().payCancel(cpOrderId);
                    }

                    @Override
                    public void onFail(int code, String message) {
                        WelneVia.getInstance().payFail(cpOrderId, code, message);
                    }
                }));
            }

            @Override
            public void onError(int code, String msg) {
                // A failed preOrder never opens billing and is reported as a pay failure with the
                // server's code.
                WelneVia.getInstance().payFail(cpOrderId, code, msg);
            }
        });
    }

    /**
     * activity 可以为 null（CloudGameManager.exit）
     */
    @Override
    public void exit(Activity ac) {
        // No prompt or cleanup happens and ac is not touched, which is why a null activity works
        // here.
        WelneVia.getInstance().exitSuccess();
    }

    @Override
    public FunctionStated hasSupport() {
        // Only store comment and the app store page are marked supported; the other FunctionStated
        // fields keep their defaults.
        FunctionStated functionStated = new FunctionStated();
        functionStated.appStoreComment = true;
        functionStated.openAppStore = true;
        return functionStated;
    }

    @Override
    public Object invoke(Activity ac, String invokeFunction, Object... params) {
        switch (invokeFunction) {
            case InvokeName.ACTION_APP_UPDATE:
                // Returns true as soon as the version query starts; its outcome is handled inside
                // UpdateApp.
                new UpdateApp().queryVersion(ac);
                return true;
            case InvokeName.ACTION_STORE_COMMENT:
            case InvokeName.ACTION_APP_DETAIL:
                // 打开游戏在 TapTap 的详情页
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.taptap.cn/app/" + AppConfig.getInstance().getChannelAppId()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ac must be non-null for these two actions, unlike in exit.
                ac.startActivity(intent);
                return true;
            case InvokeName.ACTION_GET_EXTEND:
                // Returns account JSON only when params[0] is "account" and a TapTap account is
                // signed in. For example, type "token" or no signed-in account gives null, which
                // LocalSdkStrategy.getExtend reports as not supported; the access token is left
                // out, unlike in the login payload.
                TapTapLogin.TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                if (params.length > 0 && EXTEND_ACCOUNT.equals(params[0]) && account != null) {
                    return new JSONHelper()
                            .put("open_id", account.getOpenId())
                            .put("union_id", account.getUnionId())
                            .put("name", account.getName());
                }
                return null;
            default:
                return null;
        }
    }
}
