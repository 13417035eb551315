/*
 * Adapts the WDDataChannel library to CloudGameChannel. onInit selects a test environment by the
 * cloud-service flag and obtains the shared channel. It then queues a BambooTask that registers a
 * callback delivering each incoming message, on the activity's UI thread, to the listener stored
 * by onReceive. onSend reports false when sending throws, and unregister queues removal of the
 * saved callback.
 */
package com.welnevia.cloud.channel;

import android.app.Activity;
import android.util.Log;

import com.welnevia.cloud.CloudGameManager;
import com.tencent.wdminisdk.WDDataChannel;
import com.selteto.common.BambooTask;
import com.selteto.common.SDKLog;

public class TencentCloudChannel implements CloudGameChannel {
    private static final String TAG = "TencentCloudChannel";
    private WDDataChannel mWDDataChannel;
    /**
     * Kept so unregister can remove the same callback object that was registered.
     */
    private WDDataChannel.DataChannelCallback dataChannelCallback;
    /**
     * Read at delivery time, so a listener set after registration still receives later messages.
     */
    private DataReceiverListener mDataReceiverListener;

    @Override
    public void onInit(Activity activity) {
        //初始化的时机在设置CallBack之前
        if (CloudGameManager.isCloudServicePackage()) {//直连/测试环境
            // Cloud-service packages use a test environment with an explicit host; other packages
            // set only the port.
            WDDataChannel.setTestEnv("10.17.36.22", 8083);
        } else {
            WDDataChannel.setTestServerEnv(8083);
        }
        synchronized (TencentCloudChannel.class) {
            mWDDataChannel = WDDataChannel.get();
        }
        // Registration runs later as a BambooTask; unregister queues behind it, so it removes the
        // callback even when called before the registration has run.
        BambooTask.addATask(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "WDDataChannel register");
                //注册回调,游戏客户端唯一接收手机发送过来的信息的入口
                dataChannelCallback = new WDDataChannel.DataChannelCallback() {
                    @Override
                    public void onReceiveMsg(String msg) {
                        SDKLog.i(TAG, "onReceiveMsg: " + msg);
                        // Delivery hops to the UI thread; any exception there, including a
                        // listener not yet set, is printed and the message dropped.
                        activity.runOnUiThread(() -> {
                            try {
                                mDataReceiverListener.onReceive(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });


                    }
                };
                mWDDataChannel.register(dataChannelCallback);
            }
        });
    }

    @Override
    public boolean isCloudFullPackage() {
        return WDDataChannel.get().isCloudEnv();
    }

    @Override
    public boolean onSend(String data) {
        try {
            // sendMessage gives no result, so success means only that no exception was thrown.
            WDDataChannel.get().sendMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(DataReceiverListener dataReceiverListener) {
        this.mDataReceiverListener = dataReceiverListener;
    }

    @Override
    public void unregister() {
        BambooTask.addATask(() -> {
            // Skips removal when onInit never ran or the callback is still null when this task
            // runs.
            if (dataChannelCallback != null && mWDDataChannel != null) {
                mWDDataChannel.unregister(dataChannelCallback);
            }
        });
    }
}
