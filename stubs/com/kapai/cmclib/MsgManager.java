/*
 * Compile-only stand-in for the cloud-phone host's message SDK (not available). Its classes are
 * removed from the build output after compiling, so at run time the class is absent, as in a build
 * without that SDK, and CloudGameManager's probe finds no channel.
 */
package com.kapai.cmclib;

import android.app.Application;
import android.content.Context;
import android.os.RemoteException;

public class MsgManager {
    public interface ICallback {
        void onConnected();

        void onDisconnected();

        void onMessageReceived(String msg);
    }

    public static MsgManager getInstance() {
        throw new UnsupportedOperationException();
    }

    public void init(Application application) {
    }

    public void setCallback(ICallback callback) {
    }

    public boolean isCloudPhone(Context context) {
        return false;
    }

    public boolean sendMsg(String msg) throws RemoteException {
        return false;
    }
}
