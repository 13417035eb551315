/*
 * Stand-in for Tencent's push service SDK (TPNS; a remote push service, not rebuilt): the result of
 * an operation; for registerPush, data is the token.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
