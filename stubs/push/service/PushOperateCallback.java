/*
 * Stand-in for a remote push service SDK (a push service, not rebuilt): the result of
 * an operation; for registerPush, data is the token.
 */
package push.service;

public interface PushOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
