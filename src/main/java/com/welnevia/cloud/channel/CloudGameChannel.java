/*
 * Two-way data pipe: ClientSender writes to it with onSend, and ClientReceiver listens through
 * onReceive.
 */
package com.welnevia.cloud.channel;

import android.app.Activity;

/**
 * 云游戏数据通道
 */
public interface CloudGameChannel {
    void onInit(Activity activity);

    boolean onSend(String data);

    void onReceive(DataReceiverListener dataReceiverListener);

    boolean isCloudFullPackage();

    void unregister();
}
