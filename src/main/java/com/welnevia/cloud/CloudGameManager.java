/*
 * Connects the game to a cloud-play data channel through a lazily created singleton. init picks a
 * CloudGameChannel: one installed by setSendData wins, otherwise one chosen by which message
 * library class is on the classpath. It wraps that channel in a cloud-side or client-side
 * Sender/Receiver pair, chosen by AppConfig's cloud-service flag, and records one of four package
 * types in AppConfig. An "IsMicroGame" preference saved by a micro package run makes a later run
 * without a channel report itself as the full cloud package. initConfig passes channel attribution
 * values between those runs through the same preferences. exit unregisters the channel and clears
 * state so init can run again, and setSendData must precede init for its channel to be used.
 */
package com.welnevia.cloud;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.welnevia.Sdk;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.welnevia.cloud.channel.DataReceiverListener;
import com.welnevia.cloud.channel.QiankaCloudChannel;
import com.welnevia.cloud.channel.TencentCloudChannel;
import com.welnevia.cloud.client.ClientReceiver;
import com.welnevia.cloud.client.ClientSender;
import com.welnevia.cloud.cloud.CloudReceive;
import com.welnevia.cloud.cloud.CloudSender;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.InitListener;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;

import org.json.JSONObject;

public class CloudGameManager {
    /**
     * 接收器
     */
    public interface Receiver {
        void receive(String data);
    }

    /**
     * 发送器
     */
    public interface Sender {
        void init();

        void acceptAgreement(boolean isChecked);

        void login(int type);

        void logout(boolean isPop);

        void pay(OrderInfo orderInfo, RoleInfo roleInfo);

        void exit();

        void userCenter();

        void customServer();

        void appStoreComment();

        void openAppStore();

        void openPage(int type, String url);

        void setRoleInfo(RoleInfo roleInfo, int type);

        void getExtend(String modName);

        void getDeviceNotch();

        void showNotification(int notifyId, int delayed, String largeIconPath, String title, String message);

        void cancelNotification(List<Integer> notifyIds);

        void taEvent(String eventName, JSONObject properties);

        void taUserSet(JSONObject properties);

        void taUserUnSet(String[] keyList);

        void taUserSetOnce(JSONObject properties);

        void taUserAdd(JSONObject properties);

        void taUserDelete();

        void taLogin(String userId);

        void taLogout();

        String getAppId();

        int getDeviceLevel();

        String getProperties();

        void setBBSuperProperties(JSONObject properties);
    }

    private static CloudGameManager mInstance;

    private Receiver mReceiver;
    /**
     * Static so the static getCloudSender can read it without an instance; only init sets it and
     * exit resets it to null.
     */
    private static Sender mSender;
    public OrderInfo mOrderInfo;
    public RoleInfo mRoleInfo;

    /**
     * Set in init to true whenever getChannel finds any channel, installed or detected.
     */
    public boolean isMicroPackage; // 是否为微端包

    // 是否初始化
    private boolean mIsInit;
    public Application mAppContext;

    public InitListener initListener;//游戏初始化监听

    /**
     * Installed by setSendData and never cleared, so getChannel returns it ahead of any detected
     * channel, also after exit.
     */
    public CloudGameChannel mClientCloudGameChannel;
    public BambooMicro.PayListener payListener;//游戏支付监听内部使用
    /**
     * Captured when the installed channel's onReceive is called; setClientReceiveData forwards
     * host data to it.
     */
    private DataReceiverListener mDataReceiverListener; // 客户端接收数据监听

    public WelneViaListener<Void> agreementListener;//协议监听内部使用
    private CloudGameChannel cloudGameChannel;//云游戏通道

    /**
     * Double-checked creation so concurrent first calls still produce a single instance.
     */
    public static CloudGameManager get() {
        if (mInstance == null) {
            synchronized (CloudGameManager.class) {
                if (mInstance == null) {
                    mInstance = new CloudGameManager();
                }
            }
        }
        return mInstance;
    }

    private CloudGameManager() {

    }

    /**
     * Does nothing on repeat calls until exit resets mIsInit. Example: after setSendData with the
     * cloud-service flag off, this builds a ClientSender/ClientReceiver over the installed channel
     * and records "MicroPackage".
     */
    public void init(final Activity activity, final InitListener initListener) {
        if (mIsInit) {
            return;
        }
        mIsInit = true;
        mAppContext = activity.getApplication();
        this.initListener = initListener;
        isMicroPackage = getChannel() != null;
        if (isMicroPackage) {
            // Persisted so that a later run without any channel reads true from
            // isCloudFullPackage.
            SPHelper.saveParams(mAppContext, "IsMicroGame", true);
        }
        // The pair is only built while one of them is missing, so a second init after exit
        // rebuilds it.
        if (mSender == null || mReceiver == null) {
            // Calls getChannel again; for a detected library this creates a new instance, not the
            // one tested above.
            cloudGameChannel = getChannel();
            if (cloudGameChannel != null) {
                if (isCloudServicePackage()) {
                    cloudGameChannel.onInit(activity);
                    mSender = new CloudSender(cloudGameChannel);
                    mReceiver = new CloudReceive(cloudGameChannel, activity);
                } else {
                    cloudGameChannel.onInit(activity);
                    mSender = new ClientSender(cloudGameChannel);
                    mReceiver = new ClientReceiver(cloudGameChannel);
                }
            }
        }
        // Checks run in priority order: a micro package is recorded as "MicroPackage" even when
        // the cloud-service flag is also set.
        if (isMicroPackage) {
            AppConfig.getInstance().setPackageType("MicroPackage");//微端包
        } else if (isCloudServicePackage()) {
            AppConfig.getInstance().setPackageType("CloudServicePackage");//云服务包
        } else if (isCloudFullPackage()) {
            AppConfig.getInstance().setPackageType("CloudFullPackage");//云全包
        } else {
            AppConfig.getInstance().setPackageType("GeneralPackage");//通用包
        }
    }

    /**
     * 调用该方法初始化sdk
     */
    public void acceptAgreement(final Activity activity, boolean isShowAgreement, WelneViaListener<Void> listener) {
        // initConfig runs before the agreement call so AppConfig already holds the restored
        // channel values.
        agreementListener = listener;
        initConfig();
        Sdk.getInstance().acceptAgreement(activity, isShowAgreement);
    }

    /**
     * 退出游戏时调用
     */
    public void exit() {
        Sdk.getInstance().exit(null);
        if (cloudGameChannel != null) {
            // Only the channel picked in init is unregistered; clearing mIsInit and the pair lets
            // init run fully again.
            cloudGameChannel.unregister();
        }
        mIsInit = false;
        mSender = null;
        mReceiver = null;
    }

    /**
     * A micro package saves four AppConfig channel values as JSON under "MicroGameConfig"; a full
     * package reads them back and overrides only the non-empty ones; a general package does
     * nothing.
     */
    public void initConfig() {
        //渠道读取参数
        if (isMicroPackage()) {//微端包存储参数
            String sourceChannel = AppConfig.getInstance().getSourceChannel();
            String advertChannel = AppConfig.getInstance().getAdvertChannel();
            String advertChannelId = AppConfig.getInstance().getAdvertChannelId();
            String advertApiChannel = AppConfig.getInstance().getAdvertApiChannel();
            JSONHelper json = new JSONHelper();
            json.put("sourceChannel", sourceChannel);
            json.put("advertChannel", advertChannel);
            json.put("advertChannelId", advertChannelId);
            json.put("advertApiChannel", advertApiChannel);
            SPHelper.saveParams(mAppContext, "MicroGameConfig", json.toString());
        } else if (isCloudFullPackage()) {//云全包读取参数
            String json = SPHelper.getParams(mAppContext, "MicroGameConfig", "");
            // The empty default returned when nothing was saved fails this check, so no JSON is
            // parsed.
            if (json.length() > 1) {
                JSONHelper jsonHelper = new JSONHelper(json);
                String sourceChannel = jsonHelper.getString("sourceChannel");
                String advertChannel = jsonHelper.getString("advertChannel");
                String advertChannelId = jsonHelper.getString("advertChannelId");
                String advertApiChannel = jsonHelper.getString("advertApiChannel");
                if (!TextUtils.isEmpty(sourceChannel)) {
                    AppConfig.getInstance().setSourceChannel(sourceChannel);
                }
                if (!TextUtils.isEmpty(advertChannel)) {
                    AppConfig.getInstance().setAdvertChannel(advertChannel);
                }
                if (!TextUtils.isEmpty(advertChannelId)) {
                    AppConfig.getInstance().setAdvertChannelId(advertChannelId);
                }
                if (!TextUtils.isEmpty(advertApiChannel)) {
                    AppConfig.getInstance().setAdvertApiChannel(advertApiChannel);
                }
            }
        }
    }

    /**
     * 设置通信,微端包接口
     */
    public void setSendData(BambooMicro.SendData sendData) {
        // onInit and unregister do nothing, isCloudFullPackage is always false, onSend forwards to
        // the host callback, and onReceive stores the listener used by setClientReceiveData.
        mClientCloudGameChannel = new CloudGameChannel() {
            @Override
            public void onInit(Activity activity) {

            }

            @Override
            public boolean onSend(String data) {
                return sendData.onSend(data);
            }

            @Override
            public void onReceive(DataReceiverListener dataReceiverListener) {
                mDataReceiverListener = dataReceiverListener;
            }

            @Override
            public boolean isCloudFullPackage() {
                return false;
            }

            @Override
            public void unregister() {

            }
        };
    }

    /**
     * 微端包客户端接收数据
     */
    public void setClientReceiveData(final Activity activity, final String data) {
        // A listener must have been stored through the installed channel's onReceive first; until
        // then mDataReceiverListener is null.
        mDataReceiverListener.onReceive(data);
    }


    public void setPayListener(BambooMicro.PayListener payListener) {
        this.payListener = payListener;
    }


    public Sender getSender() {
        return mSender;
    }

    public static CloudSender getCloudSender() {
        // The cast succeeds only when init built a CloudSender; with a ClientSender it throws
        // ClassCastException, and before init it returns null.
        return (CloudSender) mSender;
    }

    public Receiver getReceiver() {
        return mReceiver;
    }

    public static boolean isCloudServicePackage() {
        return AppConfig.getInstance().isCloudServicePackage();
    }

    /**
     * False for a micro package or before init sets mAppContext; otherwise true only if an earlier
     * micro run saved the flag.
     */
    public boolean isCloudFullPackage() {
        if (isMicroPackage) {
            return false;
        } else {
            if (mAppContext == null) {
                return false;
            }
            return SPHelper.getParams(mAppContext, "IsMicroGame", false);
        }
    }


    public boolean isMicroPackage() {
        return isMicroPackage;
    }


    /**
     * True only when this is not a micro package, no channel is found, and no micro run has saved
     * the flag.
     */
    public boolean isGeneralPackage() {
        if (isMicroPackage) {
            return false;
        } else {
            if (getChannel() != null) {
                return false;
            } else {
                return !SPHelper.getParams(mAppContext, "IsMicroGame", false);
            }
        }
    }

    /**
     * Precedence is installed channel, then the WDDataChannel library, then the MsgManager
     * library, else null; detected channels are new instances on each call.
     */
    private CloudGameChannel getChannel() {
        if (mClientCloudGameChannel != null) {
            return mClientCloudGameChannel;
        }
        if (isTencentChannel()) {
            return new TencentCloudChannel();
        } else if (isQiankaChannel()) {
            return new QiankaCloudChannel();
        } else {
            return null;
        }
    }

    /**
     * 判断是腾讯渠道
     */
    private boolean isTencentChannel() {
        Class<?> clazz = null;
        try {
            // Class.forName with only a name also initialises the class, so presence is tested by
            // loading it; a missing class leaves clazz null.
            clazz = Class.forName("com.tencent.wdminisdk.WDDataChannel");
        } catch (ClassNotFoundException e) {
        }

        return clazz != null;
    }

    private boolean isQiankaChannel() {
        Class<?> clazz = null;
        try {
            // Same class-presence test as isTencentChannel, against the MsgManager class.
            clazz = Class.forName("com.kapai.cmclib.MsgManager");
        } catch (ClassNotFoundException e) {
        }

        return clazz != null;
    }

}
