/*
 * Reports the outcome of reading one persisted SDK value, identified by its key.
 */
package com.welnevia.listener;

/**
 * SDK 持久化参数读取回调
 */
public interface StorageListener {
    void onSuccess(String key, String value);

    void onFailed(String key, String message);
}
