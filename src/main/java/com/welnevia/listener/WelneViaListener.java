/*
 * Generic asynchronous result callback that receives either a typed result or an error code and
 * message.
 */
package com.welnevia.listener;

/**
 * 通用结果回调
 */
public interface WelneViaListener<T> {
    void onComplete(T result);

    void onError(int code, String msg);
}
