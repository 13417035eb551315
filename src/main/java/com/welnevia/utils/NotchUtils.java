/*
 * Reports the display cutout safe insets of an Activity window to a Callback, and can add a vendor
 * layout flag to a window through reflection. getNotch hands off to a check posted on the window's
 * decor view, which reads the cutout from the root window insets and answers through onSuccess.
 * The private vendor helpers query device-specific classes, properties or system features, fall
 * back to fixed heights and report reflection failures through onFailed. The system UI helper sets
 * immersive full-screen flags on the decor view.
 */
package com.welnevia.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotchUtils {
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    public interface Callback {
        /**
         * For the cutout path, top, bottom, left and right are the window's safe insets in pixels;
         * the vendor helpers fill only top.
         */
        void onSuccess(boolean isNotch, int top, int bottom, int left, int right);
        /**
         * Every helper in this class passes errorMode as an empty string.
         */
        void onFailed(String message, String errorMode);
    }
    public static void getNotch(Context context, final Callback callback) {
        // context must be an Activity; any other Context makes this cast throw ClassCastException.
        Activity activity = (Activity) context;

        getNotchAndroidP(context, callback);
    }

    private static void getNotchAndroidP (final Context context, final Callback callback) {
        final View decorView = ((Activity) context).getWindow().getDecorView();
        // Posting defers the read to the decor view's UI thread queue, so the callback fires
        // asynchronously on that thread rather than during getNotch.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                DisplayCutout cutout;
                // getDisplayCutout needs API 28, and a null cutout means the window reports no
                // cutout.
                cutout = decorView.getRootWindowInsets().getDisplayCutout();
                String brand = Build.BRAND;
                String model = Build.MODEL;

                // The exact brand and model match is tested first and reports fixed top and bottom
                // values of 80, overriding any cutout the insets report.
                if (brand.equals("Xiaomi") && model.equals("MIX 3")) {
                    // MIX 3 使用固定的安全区域值
                    callback.onSuccess(true, 80, 80, 0, 0);
                } else if (cutout != null) {
                    callback.onSuccess(true, cutout.getSafeInsetTop(), cutout.getSafeInsetBottom(),
                            cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
                }else {
                    callback.onSuccess(false, 0, 0, 0, 0);
                }
            }
        });
    }

    private static void getNotchHuaWei(Context context, Callback callback) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The reflected methods are static, so invoke ignores the class object passed as the
            // receiver.
            boolean hasNotch = (boolean) get.invoke(hwNotchSizeUtil);
            if (hasNotch) {
                int[] notchSize = (int[]) hwNotchSizeUtil.getMethod("getNotchSize").invoke(hwNotchSizeUtil);
                // A two-element size array supplies its second element as the top height; a null
                // or differently sized result falls back to 30.
                int notchHeight = (notchSize != null && notchSize.length == 2) ? notchSize[1] : 30; // 刘海的高度
                callback.onSuccess(true, notchHeight, 0, 0, 0);
             } else {
                callback.onSuccess(false, 0, 0, 0, 0);
            }
        } catch (Exception e) {
            Log.e("Notch", e.toString());
            callback.onFailed(e.getMessage(), "");
        }
    }

    private static void getNotchXiaomi(Context context, Callback callback) {
        try {
            ClassLoader cl =  context.getClassLoader();
            Class systemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // Only a property value of exactly 1 counts as a notch. The height then comes from the
            // platform dimen notch_height when that resource exists, or 30 otherwise.
            String notch = (String) get.invoke(systemProperties, "ro.miui.notch");
            boolean isNotch = notch.compareTo("1") == 0;
            if (isNotch) {
                int id = context.getResources().getIdentifier("notch_height", "dimen", "android");
                int notchHeight = id > 0 ? context.getResources().getDimensionPixelSize(id) : 30;
                callback.onSuccess(true, notchHeight, 0, 0, 0);
            } else {
                callback.onSuccess(false, 0, 0, 0, 0);
            }
        } catch (Exception e) {
            Log.e("Notch",e.toString());
            callback.onFailed(e.getMessage(),"");
        }
    }

    private static void getNotchOppo(Context context, Callback callback) {
        // A plain system feature check needs no reflection, so this helper has no failure branch;
        // a notch is reported with a fixed top of 80.
        boolean isNotch = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        callback.onSuccess(isNotch, isNotch ? 80 : 0, 0, 0, 0);
        Activity activity = (Activity) context;
    }

    public static final int VIVO_NOTCH = 0x00000020;    //是否有刘海

    private static void getNotchVivo(Context context, Callback callback) {

        try {
            ClassLoader cl =  context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // VIVO_NOTCH is passed as the feature id, and a supported feature is reported with a
            // fixed top of 32.
            boolean isNotch = (boolean) get.invoke(ftFeature, VIVO_NOTCH);
            callback.onSuccess(isNotch, isNotch ? 32 : 0, 0, 0, 0);
            Activity activity = (Activity) context;
        } catch (Exception e) {
            Log.e("Notch",e.toString());
            callback.onFailed(e.getMessage(),"");
        }
    }


    /**
     * 隐藏状态栏和导航栏，并让布局延伸到全屏
     */
    private static void setFullScreenWithSystemUI(final Window window) {
        Log.d("sdk", "setFullScreenWithSystemUI");
        View decor = window.getDecorView();
        // The LAYOUT flags let content draw behind the status and navigation bars, and the HIDE
        // and FULLSCREEN flags hide both bars. IMMERSIVE_STICKY lets a swipe show the bars briefly
        // before they hide again.
        decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window != null) {
            Log.d("sdk", "setFullScreenWithSystemUI");
            try {
                // The vendor wrapper is built around the window's current attributes object, and
                // FLAG_NOTCH_SUPPORT is added through it. On devices without that class, the
                // ClassNotFoundException branch only logs.
                WindowManager.LayoutParams layoutParams = window.getAttributes();

                Class layoutParamsExCls =
                        Class.forName("com.huawei.android.view.LayoutParamsEx");
                Constructor con=layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
                Object layoutParamsExObj=con.newInstance(layoutParams);
                Method method=layoutParamsExCls.getMethod("addHwFlags", int.class);
                method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
                Log.d("sdk", "setFullScreenWithSystemUI success");
            } catch (ClassNotFoundException e) {
                Log.e("test", "hw add notch screen flag api error");
            } catch (NoSuchMethodException e) {
                Log.e("test", "hw add notch screen flag api error");
            } catch (IllegalAccessException e) {
                Log.e("test", "hw add notch screen flag api error");
            } catch (InstantiationException e) {
                Log.e("test", "hw add notch screen flag api error");
            } catch (InvocationTargetException e) {
                Log.e("test", "hw add notch screen flag api error");
            } catch (Exception e) {
                Log.e("test", "other Exception");
            }
        }
    }
}
