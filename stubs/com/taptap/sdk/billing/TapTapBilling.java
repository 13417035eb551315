/*
 * Plain stand-in for the TapTap channel's billing service (a billing service, not rebuilt). No money
 * is taken: every purchase answers unpaid, reported as cancelled by the player.
 */
package com.taptap.sdk.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TapTapBilling {

    public interface Callback {
        void onSuccess(String orderId);

        void onCancel();

        void onFail(int code, String message);
    }

    public static void pay(Activity activity, String orderId, String productId, Callback callback) {
        Log.i("TapTapBilling", "pay " + orderId + " " + productId + ": unpaid");
        new Handler(Looper.getMainLooper()).post(callback::onCancel);
    }
}
