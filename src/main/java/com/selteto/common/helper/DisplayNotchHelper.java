/*
 * Works out the display cutout insets for an activity as a Rect whose left, top, right and bottom
 * fields each hold the inset on that edge. getNotch first asks the platform, reading the decor
 * view's root window insets and then, on API 30 and above, the activity's display cutout, and
 * returns any positive safe inset directly. Otherwise it picks one manufacturer probe by a
 * substring of the upper-cased manufacturer name. Each probe that detects a notch turns a single
 * height into a Rect through createRect, which puts it on the edge matching the current display
 * rotation. A null result means no notch was found.
 */
package com.selteto.common.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 获取刘海屏
 */
public class DisplayNotchHelper {
    /**
     * 是否有刘海的标识
     */
    public final static int FLAG_NOTCH_SUPPORT = 0x00010000;
    /**
     * vivo刘海
     */
    public final static int VIVO_NOTCH = 0x00000020;


    /**
     * 获取刘海屏信息
     */
    public static Rect getNotch(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Stays null unless a manufacturer probe finds a notch, so unmatched manufacturers get
        // null.
        Rect rect = null;
        // 视图未附加到窗口时 rootWindowInsets 为 null
        WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
        DisplayCutout displayCutout = null;
        if (rootWindowInsets != null) {
            //获取 DisplayCutout 对象
            displayCutout = rootWindowInsets.getDisplayCutout();
        }

        // Covers insets that were null because the view was not attached yet, or that carried no
        // cutout. Activity.getDisplay exists only from API 30, hence the version guard.
        if (displayCutout == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayCutout = activity.getDisplay().getCutout();
        }

        if (displayCutout != null) {
            //获取安全区域矩形顶部/底部/左侧/右侧 插入边距;top是刘海的高度值
            int bottom = displayCutout.getSafeInsetBottom();
            int top = displayCutout.getSafeInsetTop();
            int left = displayCutout.getSafeInsetLeft();
            int right = displayCutout.getSafeInsetRight();

            // A cutout whose four insets are all zero falls through to the manufacturer probes
            // instead of returning an empty Rect.
            if (bottom > 0 || top > 0 || left > 0  || right > 0) {
                // Rect takes (left, top, right, bottom), so a cutout with a safe top inset of 80
                // gives Rect(0, 80, 0, 0).
                return new Rect(left, top, right, bottom);
            }
        }


        //厂商特殊适配
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        // The first matching branch wins; names that match none of them leave rect null.
        if (manufacturer.contains("HUAWEI")){
            rect = getNotchHuaWei(activity);
        } else if (manufacturer.contains("XIAOMI")){
            rect = getNotchXiaomi(activity);
        }else if (manufacturer.contains("OPPO")){
            rect = getNotchOppo(activity);
        }else if (manufacturer.contains("VIVO")){
            rect = getNotchVivo(activity);
        }
        return rect;
    }



    /**
     * 获取华为手机刘海区域
     */
     private static Rect getNotchHuaWei(Context context){
        try {
            ClassLoader cl = context.getClassLoader();
            // The class is loaded by name so the code runs on any device; where it does not exist
            // loadClass throws and the catch leads to null.
            Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The Class object is passed as the receiver, which a static method ignores.
            boolean ret =(boolean)get.invoke(hwNotchSizeUtil);
            if (ret) {
                int[] size = (int[]) hwNotchSizeUtil.getMethod("getNotchSize").invoke(hwNotchSizeUtil);
                // Only a two-element array is trusted, and its second element is taken as the
                // height; anything else falls back to a fixed 110.
                if (size == null || size.length != 2)
                    return createRect(context, 110);
                else
                    return createRect(context, size[1]);
            } else
                return null;
        } catch (Exception e) {
            Log.e("Notch", e.toString());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取小米手机刘海区域
     */
    private static Rect getNotchXiaomi(Context context){
            try {
                ClassLoader cl = context.getClassLoader();
                // The system property is read through reflection, and only the value "1" counts as
                // a notch. A null value would throw inside the try and end in null.
                Class systemProperties = cl.loadClass("android.os.SystemProperties");
                Method get = systemProperties.getMethod("get", String.class);
                String ret = (String) get.invoke(systemProperties,"ro.miui.notch");
                if (ret.compareTo("1") == 0) {
                    // getIdentifier returns 0 when the framework has no such dimen, which selects
                    // the fixed 110 fallback.
                    int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
                    if (resourceId > 0) {
                        return createRect(context,context.getResources().getDimensionPixelSize(resourceId));
                    } else {
                        return createRect(context, 110);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    /**
     * 获取OPPO手机刘海区域
     */
    private static Rect getNotchOppo(Context context){
        // Only the presence of this system feature is checked; no size is read, so a fixed 80 is
        // used.
        if (context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            return createRect(context, 80);
        }
        return null;
    }

    /**
     * 获取VIVO手机刘海区域
     */
    private static Rect getNotchVivo(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport",int.class);
            // The static method is asked about the VIVO_NOTCH flag; any reflection failure is
            // caught and yields null.
            boolean ret = (boolean)get.invoke(ftFeature,VIVO_NOTCH);
            if (ret) {
                return createRect(context, 118);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取三星手机刘海区域
     */
    private static Rect getNotchSamsung(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            try {
                Resources resources = context.getResources();
                String notchTag = "config_mainBuiltInDisplayCutout";
                // A non-empty framework cutout string is taken to mean a cutout exists; its
                // content is not parsed and a fixed 118 is used.
                int resourceId = resources.getIdentifier(notchTag, "string", "android");
                String hasCutout = null;
                if (resourceId > 0) {
                    hasCutout = resources.getString(resourceId);
                }
                if (hasCutout != null && !TextUtils.isEmpty(hasCutout)) {
                    return createRect(context, 118);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 创建刘海屏区域
     *
     * @param height 刘海屏高度
     * @return 刘海屏区域
     */
    private static Rect createRect(Context context,int height) {
        // Maps one height onto the edge that matches the rotation, e.g. height 110 at ROTATION_90
        // gives Rect(110, 0, 0, 0) and at ROTATION_180 gives Rect(0, 0, 0, 110).
        int deviceRotation = getRotation(context);
        switch(deviceRotation){
            case Surface.ROTATION_0:
                return new Rect(0, height, 0, 0);
            case Surface.ROTATION_90:
                return new Rect(height, 0, 0, 0);
            case Surface.ROTATION_180:
                return new Rect(0, 0, 0, height);
            case Surface.ROTATION_270:
                return new Rect(0, 0, height, 0);
        }
        // Any value other than the four rotations is treated like ROTATION_0.
        return new Rect(0, height, 0, 0);

    }

    public static int getRotation(Context context) {
        // Reads the rotation of the window manager's default display, not of a particular
        // activity's display.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

}
