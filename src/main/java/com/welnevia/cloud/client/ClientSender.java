package com.welnevia.cloud.client;

import android.app.Activity;

import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * 微端（手机）侧：把云端发来的每个请求交给本机的 SDK 执行
 */
public class ClientSender implements CloudGameManager.Sender {

    public final CloudGameChannel mCloudGameChannel;

    public ClientSender(CloudGameChannel cloudGameChannel) {
        mCloudGameChannel = cloudGameChannel;
    }

    private static Activity activity() {
        return Common.get().getActivityManager().getActivity();
    }

    @Override
    public void init() {
        Sdk.getInstance().init(activity());
    }

    @Override
    public void acceptAgreement(boolean isChecked) {
        Sdk.getInstance().acceptAgreement(activity(), isChecked);
    }

    @Override
    public void login(int type) {
        Sdk.getInstance().loginWithType(activity(), type);
    }

    @Override
    public void logout(boolean isPop) {
        Sdk.getInstance().logout(activity(), isPop);
    }

    @Override
    public void pay(OrderInfo orderInfo, RoleInfo roleInfo) {
        Sdk.getInstance().pay(activity(), orderInfo, roleInfo);
    }

    @Override
    public void exit() {
        Sdk.getInstance().exit(activity());
    }

    @Override
    public void userCenter() {
        Sdk.getInstance().userCenter(activity());
    }

    @Override
    public void customServer() {
        Sdk.getInstance().customServer(activity());
    }

    @Override
    public void appStoreComment() {
        Sdk.getInstance().appStoreComment(activity());
    }

    @Override
    public void openAppStore() {
        Sdk.getInstance().openAppStore(activity());
    }

    @Override
    public void openPage(int type, String url) {
        Sdk.getInstance().openPage(activity(), type, url);
    }

    @Override
    public void setRoleInfo(RoleInfo roleInfo, int type) {
        Sdk.getInstance().setRoleInfo(activity(), roleInfo, type);
    }

    @Override
    public void getExtend(String modName) {
        Sdk.getInstance().getExtend(activity(), modName, "");
    }

    @Override
    public void getDeviceNotch() {
        Sdk.getInstance().deviceNotch(activity());
    }

    @Override
    public void showNotification(int notifyId, int delayed, String largeIconPath, String title, String message) {
        Sdk.getInstance().showNotification(activity(), notifyId, delayed, largeIconPath, title, message);
    }

    @Override
    public void cancelNotification(List<Integer> notifyIds) {
        Sdk.getInstance().cancelNotification(activity(), notifyIds);
    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {
        BambooAnalytics.get().taEvent(eventName, properties);
    }

    @Override
    public void taUserSet(JSONObject properties) {
        BambooAnalytics.get().getAdvertAdapter().taUserSet(properties);
    }

    @Override
    public void taUserUnSet(String[] keyList) {
        BambooAnalytics.get().getAdvertAdapter().taUserUnSet(keyList);
    }

    @Override
    public void taUserSetOnce(JSONObject properties) {
        BambooAnalytics.get().taUserSetOnce(properties);
    }

    @Override
    public void taUserAdd(JSONObject properties) {
        BambooAnalytics.get().getAdvertAdapter().taUserAdd(properties);
    }

    @Override
    public void taUserDelete() {
        BambooAnalytics.get().getAdvertAdapter().taUserDelete();
    }

    @Override
    public void taLogin(String userId) {
        BambooAnalytics.get().getAdvertAdapter().taLogin(userId);
    }

    @Override
    public void taLogout() {
        BambooAnalytics.get().getAdvertAdapter().taLogout();
    }

    @Override
    public String getAppId() {
        return AppConfig.getInstance().getAppId();
    }

    @Override
    public int getDeviceLevel() {
        return DeviceHelper.judgeDeviceLevel();
    }

    @Override
    public String getProperties() {
        return BambooAnalytics.get().getAdvertAdapter().getBBPresetProperties().jsonString();
    }

    @Override
    public void setBBSuperProperties(JSONObject properties) {
        BambooAnalytics.get().setBBSuperProperties(properties);
    }
}
