package com.welnevia.cloud;

/**
 * 微端宿主接口：宿主通过 {@link CloudGameManager#setSendData} 提供发送通道
 */
public class BambooMicro {

    /**
     * 宿主发送数据，返回是否发送成功
     */
    public interface SendData {
        boolean onSend(String data);
    }

    /**
     * 宿主的支付监听
     */
    public interface PayListener {
    }
}
