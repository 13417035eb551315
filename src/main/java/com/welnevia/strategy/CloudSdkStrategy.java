/*
 * Sends a subset of SDK calls to the cloud sender instead of running them here, and falls back to
 * the inherited local implementation when no sender is available. Each overridden method reads the
 * sender from CloudGameManager at call time, so a sender that appears or disappears later changes
 * the route of the next call without any state held in this class. Methods not overridden here,
 * such as storage, sharing, order queries and lifecycle hooks, run locally in both cases.
 * Forwarded calls return nothing to the caller; they only hand the request off.
 */
package com.welnevia.strategy;

import android.app.Activity;
import android.content.Context;

import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.cloud.CloudSender;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;

/**
 * 云服务包：CloudSender 有的调用发往手机端执行，结果由 CloudReceive 交给 WelneVia；
 * 其余调用以及还没有云通道时走本地实现
 */
public class CloudSdkStrategy extends LocalSdkStrategy {

    /**
     * Not cached; null means there is no cloud channel yet, and in that case each method below
     * takes its inherited local path.
     */
    private static CloudSender sender() {
        return CloudGameManager.getCloudSender();
    }

    @Override
    public void init(Activity ac) {
        if (sender() == null) {
            super.init(ac);
            return;
        }
        // The Activity is not forwarded; the sender's init takes no arguments, and local init
        // never runs once a sender exists.
        sender().init();
    }

    @Override
    public void acceptAgreement(Activity ac, boolean showAgreement) {
        if (sender() == null) {
            super.acceptAgreement(ac, showAgreement);
            return;
        }
        sender().acceptAgreement(showAgreement);
    }

    @Override
    public void showNotification(Activity ac, int id, int hours, String largeIconPath, String title, String content) {
        if (sender() == null) {
            super.showNotification(ac, id, hours, largeIconPath, title, content);
            return;
        }
        sender().showNotification(id, hours, largeIconPath, title, content);
    }

    @Override
    public void cancelNotification(Context context, List<Integer> ids) {
        if (sender() == null) {
            super.cancelNotification(context, ids);
            return;
        }
        sender().cancelNotification(ids);
    }

    @Override
    public void appStoreComment(Activity ac) {
        if (sender() == null) {
            super.appStoreComment(ac);
            return;
        }
        sender().appStoreComment();
    }

    @Override
    public void loginWithType(Activity ac, int loginType) {
        if (sender() == null) {
            super.loginWithType(ac, loginType);
            return;
        }
        // The parent's login(ac) calls loginWithType with -1, so a plain login also reaches this
        // override and is sent as login(-1).
        sender().login(loginType);
    }

    @Override
    public void userCenter(Activity ac) {
        if (sender() == null) {
            super.userCenter(ac);
            return;
        }
        sender().userCenter();
    }

    @Override
    public void customServer(Activity ac) {
        if (sender() == null) {
            super.customServer(ac);
            return;
        }
        sender().customServer();
    }

    @Override
    public void logout(Activity ac, boolean isShowConfirm) {
        if (sender() == null) {
            super.logout(ac, isShowConfirm);
            return;
        }
        sender().logout(isShowConfirm);
    }

    @Override
    public void logoutWithoutPop(Activity ac) {
        if (sender() == null) {
            super.logoutWithoutPop(ac);
            return;
        }
        // Sends the same call as logout with isShowConfirm false, so the remote side cannot tell
        // these two no-prompt paths apart.
        sender().logout(false);
    }

    @Override
    public void setRoleInfo(Activity ac, RoleInfo roleInfo, int tp) {
        if (sender() == null) {
            super.setRoleInfo(ac, roleInfo, tp);
            return;
        }
        // roleInfo and tp travel unchanged, so the remote side sees the same ROLE_CREATE and
        // ROLE_ENTER values.
        sender().setRoleInfo(roleInfo, tp);
    }

    @Override
    public void getExtend(Activity ac, String type, String params) {
        if (sender() == null) {
            super.getExtend(ac, type, params);
            return;
        }
        // Only the type is forwarded; params are used solely on the local path.
        sender().getExtend(type);
    }

    @Override
    public void pay(Activity ac, OrderInfo orderInfo, RoleInfo roleInfo) {
        if (sender() == null) {
            super.pay(ac, orderInfo, roleInfo);
            return;
        }
        // The order and role go out as given; the preOrder and billing steps of the local channel
        // do not run in this process.
        sender().pay(orderInfo, roleInfo);
    }

    @Override
    public void exit(Activity ac) {
        if (sender() == null) {
            super.exit(ac);
            return;
        }
        sender().exit();
    }

    @Override
    public void openPage(Activity ac, int tp, String url) {
        if (sender() == null) {
            super.openPage(ac, tp, url);
            return;
        }
        sender().openPage(tp, url);
    }

    @Override
    public void openAppStore(Activity ac) {
        if (sender() == null) {
            super.openAppStore(ac);
            return;
        }
        sender().openAppStore();
    }

    @Override
    public void deviceNotch(Activity ac) {
        if (sender() == null) {
            super.deviceNotch(ac);
            return;
        }
        // The cloud call is getDeviceNotch; on the local path the result goes to WelneVia's notch
        // listener instead.
        sender().getDeviceNotch();
    }
}
