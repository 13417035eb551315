package com.selteto.common;

/**
 * Result of an asynchronous task.
 */
public interface BambooTaskCallback<T> {
    void onComplete(T result);

    void onError(int code, String msg);
}
