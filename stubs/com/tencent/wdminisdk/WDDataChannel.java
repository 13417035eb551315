/*
 * Compile-only stand-in for the cloud-gaming host's data channel SDK (not available). Its classes are
 * removed from the build output after compiling, so at run time the class is absent, as in a build
 * without that SDK, and CloudGameManager's probe finds no channel.
 */
package com.tencent.wdminisdk;

public class WDDataChannel {
    public interface DataChannelCallback {
        void onReceiveMsg(String msg);
    }

    public static void setTestEnv(String host, int port) {
        throw new UnsupportedOperationException();
    }

    public static void setTestServerEnv(int port) {
        throw new UnsupportedOperationException();
    }

    public static WDDataChannel get() {
        throw new UnsupportedOperationException();
    }

    public void register(DataChannelCallback callback) {
    }

    public void unregister(DataChannelCallback callback) {
    }

    public boolean isCloudEnv() {
        return false;
    }

    public void sendMessage(String msg) {
    }
}
