/*
 * Lists every operation the SDK entry point can route, so either implementation can be plugged in
 * without changing callers. Methods return nothing; outcomes travel back through WelneVia
 * listeners, or, for shared and orderQuery, through the callback passed in. Most methods take the
 * current Activity, which implementations use to show pages and dialogs or to start activities,
 * while those taking only a Context deal with notifications or resources. onNewIntent,
 * onActivityResult and onRequestPermissionsResult take the host activity's matching callbacks.
 */
package com.welnevia.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welnevia.listener.WelneViaListener;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;
import java.util.Locale;

/**
 * Sdk 的调用实现：本地包用 {@link LocalSdkStrategy}，云服务包用 {@link CloudSdkStrategy}
 */
public interface SdkStrategy {
    void init(Activity ac);

    void acceptAgreement(Activity ac, boolean showAgreement);

    /**
     * hours is a delay in whole hours; the local implementation multiplies it by 3600 to get
     * seconds.
     */
    void showNotification(Activity ac, int id, int hours, String largeIconPath, String title, String content);

    void cancelNotification(Context context, List<Integer> ids);

    void accountInherit(Activity ac);

    void appStoreComment(Activity ac);

    void invokeChannelFunction(Activity ac, String function, Object... params);

    void enableFloatBall(Activity ac, boolean isShow);

    void login(Activity ac);

    /**
     * loginType -1 is what login(ac) passes in the local implementation when no type is chosen.
     */
    void loginWithType(Activity ac, int loginType);

    void userCenter(Activity ac);

    void shared(Activity ac, SharedContent sharedContent, SharedCallback callback);

    void customServer(Activity ac);

    void guestUpgrade(Activity ac);

    void logout(Activity ac, boolean isShowConfirm);

    void logoutWithoutPop(Activity ac);

    /**
     * tp chooses the kind of role update; LocalSdkStrategy defines ROLE_CREATE as 1 and ROLE_ENTER
     * as 2.
     */
    void setRoleInfo(Activity ac, RoleInfo roleInfo, int tp);

    void getExtend(Activity ac, String type, String params);

    void getStorage(Activity ac, String key);

    void setStorage(Activity ac, String key, String value);

    void pay(Activity ac, OrderInfo orderInfo, RoleInfo roleInfo);

    void querySkuDetail(String[] skuId, int productType);

    void exit(Activity ac);

    void onRestart(Activity ac);

    void onNewIntent(Activity ac, Intent intent);

    void onActivityResult(Activity ac, int requestCode, int resultCode, Intent intent);

    void onRequestPermissionsResult(Activity ac, int requestCode, String[] permissions, int[] grantResults);

    void changeLanguage(Context context, Locale locale);

    void setLanguage(Context context, String appLan);

    /**
     * In the local implementation, tp 1 opens the agreement list and url is used only for other
     * values.
     */
    void openPage(Activity ac, int tp, String url);

    void orderQuery(String orderId, WelneViaListener<JSONHelper> callback);

    void openAppStore(Activity ac);

    void deviceNotch(Activity ac);
}
