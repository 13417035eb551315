/*
 * Tells whether the calling thread runs the main looper; a thread without a looper never counts.
 */
package com.selteto.common.helper;

import android.os.Looper;

public class SystemHelper {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
