/*
 * Gets one request's outcome: the response text, or a code and message.
 */
package com.selteto.common.net;

/**
 * 请求结果回调
 */
public interface HttpCallback {
    void onSuccess(String result);

    void onFail(int code, String msg);
}
