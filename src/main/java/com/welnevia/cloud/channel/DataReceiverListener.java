/*
 * The channel calls this with each raw string it receives; ClientReceiver passes its receive
 * method here.
 */
package com.welnevia.cloud.channel;

/**
 * 通道收到数据的回调
 */
public interface DataReceiverListener {
    void onReceive(String data);
}
