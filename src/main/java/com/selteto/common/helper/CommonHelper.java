package com.selteto.common.helper;

import com.selteto.common.Common;

public class CommonHelper {

    /**
     * dp to px on this device's display, rounded.
     */
    public static int dpToPx(int dp) {
        float density = Common.get().getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
