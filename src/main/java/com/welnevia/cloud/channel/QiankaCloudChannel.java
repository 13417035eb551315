/*
 * Adapts the MsgManager messaging library to CloudGameChannel. onInit initialises the library with
 * the application context and installs a callback that logs connects and disconnects. Each
 * non-empty incoming message is unpacked as JSON and its "d" field is passed to the listener
 * stored by onReceive. onSend hands text straight to the library, and unregister does nothing.
 */
package com.welnevia.cloud.channel;

import android.app.Activity;
import android.os.RemoteException;

import com.welnevia.cloud.CloudGameManager;
import com.kapai.cmclib.MsgManager;
import com.selteto.common.SDKLog;

import org.json.JSONObject;

public class QiankaCloudChannel implements CloudGameChannel {
    /**
     * Stored by onReceive; if a message arrives first, the resulting exception is caught below and
     * the message is dropped.
     */
    private DataReceiverListener dataReceiverListener;

    @Override
    public void onInit(Activity activity) {
        MsgManager.getInstance().init(activity.getApplication());
        MsgManager.getInstance().setCallback(new MsgManager.ICallback() {
            @Override
            public void onConnected() {
                SDKLog.e("WelneViaAndroid", "客户端连接");
            }

            @Override
            public void onDisconnected() {
                SDKLog.e("WelneViaAndroid", "客户端以断开连接");
            }

            @Override
            public void onMessageReceived(String msg) {
                if (msg == null || msg.length() < 1) {
                    SDKLog.e("WelneViaAndroid", "接收到的数据为空");
                    return;
                }

                try {
                    // Example: {"d":"payload"} delivers "payload"; invalid JSON or a missing "d"
                    // throws and is only printed.
                    JSONObject json = new JSONObject(msg);
                    String data = json.getString("d");
                    dataReceiverListener.onReceive(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean isCloudFullPackage() {
        // Uses the manager's application context, which only CloudGameManager.init sets.
        return MsgManager.getInstance().isCloudPhone(CloudGameManager.get().mAppContext);
    }

    @Override
    public boolean onSend(String msg) {
        try {
            // Outgoing text is sent without the "d" wrapper that incoming messages carry; a
            // RemoteException turns into false.
            return MsgManager.getInstance().sendMsg(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onReceive(DataReceiverListener dataReceiverListener) {
        this.dataReceiverListener = dataReceiverListener;
    }

    @Override
    public void unregister() {
    }
}
