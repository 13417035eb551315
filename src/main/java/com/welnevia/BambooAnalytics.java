/*
 * Lazily created singleton that fixes its advert adapter once, in the constructor, and then routes
 * analytics calls. Each call checks again whether a cloud service package has a sender. If so, the
 * call goes to that sender; otherwise it goes to the adapter, never to both.
 */
package com.welnevia;

import android.content.Context;

import com.selteto.common.SDKLog;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.cloud.CloudSender;

import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * 数据统计入口：持有广告适配器（有 com.welnevia.advert.Advert 时用它，否则 {@link NoOpAdvertAdapter}），
 * 云服务包的统计调用经 CloudSender 发往手机端
 */
public class BambooAnalytics {
    private static final String TAG = "BambooAnalytics";
    private static final String ADVERT_CLASS = "com.welnevia.advert.Advert";

    private static BambooAnalytics _instance;
    /**
     * Final and set once, so every call on this instance reaches the same adapter.
     */
    private final AdvertInterface advertAdapter;

    /**
     * synchronized makes concurrent first calls build a single instance.
     */
    public static synchronized BambooAnalytics get() {
        if (_instance == null) {
            _instance = new BambooAnalytics();
        }
        return _instance;
    }

    private BambooAnalytics() {
        AdvertInterface adapter;
        try {
            // Any failure lands in the catch and selects the no-op adapter: a missing class, no
            // usable no-arg constructor, or a class that is not an AdvertInterface.
            adapter = (AdvertInterface) Class.forName(ADVERT_CLASS).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            SDKLog.i(TAG, "no advert module: " + e);
            adapter = new NoOpAdvertAdapter();
        }
        advertAdapter = adapter;
    }

    public AdvertInterface getAdvertAdapter() {
        return advertAdapter;
    }

    /**
     * Application.attachBaseContext 时调用
     */
    public void attachBaseContext(Context context) {
        advertAdapter.attachBaseContext(context);
    }

    /**
     * Application.onCreate 时调用，广告模块的结果发给 Unity
     */
    public void applicationCreate(Context context) {
        // Fetching WelneVia's advert listener here also creates WelneVia's singleton if it does
        // not exist yet.
        advertAdapter.applicationCreate(context, WelneVia.getInstance().getAdvertListener());
    }

    private static CloudSender cloudSender() {
        // Outside a cloud service package this is null. Inside one, a null from getCloudSender
        // also sends calls to the local adapter.
        return CloudGameManager.isCloudServicePackage() ? CloudGameManager.getCloudSender() : null;
    }

    /**
     * 云服务包经 CloudSender 发往手机端，否则交给广告适配器
     */
    private void forward(Consumer<CloudSender> cloud, Consumer<AdvertInterface> local) {
        CloudSender sender = cloudSender();
        if (sender != null) {
            cloud.accept(sender);
        } else {
            local.accept(advertAdapter);
        }
    }

    public void taEvent(String eventName, JSONObject properties) {
        forward(sender -> sender.taEvent(eventName, properties), adapter -> adapter.taEvent(eventName, properties));
    }

    public void taUserSetOnce(JSONObject properties) {
        forward(sender -> sender.taUserSetOnce(properties), adapter -> adapter.taUserSetOnce(properties));
    }

    public void taUserSet(JSONObject properties) {
        forward(sender -> sender.taUserSet(properties), adapter -> adapter.taUserSet(properties));
    }

    public void taUserUnSet(String... keys) {
        // The same keys array goes to whichever target is chosen.
        forward(sender -> sender.taUserUnSet(keys), adapter -> adapter.taUserUnSet(keys));
    }

    public void taUserAdd(JSONObject properties) {
        forward(sender -> sender.taUserAdd(properties), adapter -> adapter.taUserAdd(properties));
    }

    public void taUserDelete() {
        forward(CloudSender::taUserDelete, AdvertInterface::taUserDelete);
    }

    public void taLogin(String accountId) {
        forward(sender -> sender.taLogin(accountId), adapter -> adapter.taLogin(accountId));
    }

    public void taLogout() {
        forward(CloudSender::taLogout, AdvertInterface::taLogout);
    }

    /**
     * 设置公共属性，之后的每个事件都带上
     */
    public void setBBSuperProperties(JSONObject properties) {
        // On the adapter side this call becomes setSuperProperties; the cloud side keeps the BB
        // name.
        forward(sender -> sender.setBBSuperProperties(properties), adapter -> adapter.setSuperProperties(properties));
    }
}
