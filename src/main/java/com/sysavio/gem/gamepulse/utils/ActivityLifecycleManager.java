/*
 * Detects app foreground/background switches by counting started activities through one shared set
 * of activity lifecycle callbacks. On a switch, notifyStatus logs it, calls
 * NativeBridge.set_app_background, then calls each listener in the stored list. A stop caused by a
 * configuration change such as rotation is not reported, and neither is the start that follows it.
 * Register must be called before any switch, because notifyStatus reads the list it stores.
 */
package com.sysavio.gem.gamepulse.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sysavio.gem.gamepulse.bridge.NativeBridge;
import com.sysavio.gem.gamepulse.interfaces.ActivityStatusChangedInterface;

import java.util.List;

public class ActivityLifecycleManager {

    private static List<ActivityStatusChangedInterface> sActivityStatusChangedInterfaces;
    private static Application.ActivityLifecycleCallbacks sActivityLifecycleCallbacks;

    private static int sStartedActivities = 1;

    //若修改屏幕旋转,会导致当前的Activity销毁,重新创建
    //此时可借由此标志位判断是否在Configuration改变导致的Activity销毁
    private static boolean sChangingConfigurations = false;

    /**
     * 监听前后台
     * @param context
     */
    public static void registerActivityStatusChangedInterface(Context context, List<ActivityStatusChangedInterface> activityStatusChangedInterfaces){
        // Only the reference is kept, and each call replaces it, so later changes to the caller's
        // list are seen at the next switch.
        sActivityStatusChangedInterfaces = activityStatusChangedInterfaces;


        Application appContext = (Application)context.getApplicationContext();
        // Created once and reused on every later call, so the same object can be unregistered
        // below.
        if (sActivityLifecycleCallbacks == null) {
            sActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStarted(Activity activity) {
                    ++sStartedActivities;
                    // Only the step up to exactly one started activity counts as a return to the
                    // foreground. It is skipped when the previous stop was a configuration change,
                    // since the recreated activity belongs to the same session.
                    if (sStartedActivities == 1 && !sChangingConfigurations) {
                        notifyStatus(false);
                    }
                    // Reset on every start, so the flag only affects the start that directly
                    // follows that stop.
                    sChangingConfigurations = false;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    --sStartedActivities;
                    // Read at stop time, while the activity can still report whether it is
                    // stopping because of a configuration change.
                    sChangingConfigurations = activity.isChangingConfigurations();
                    if (sStartedActivities == 0 && !sChangingConfigurations) {
                        notifyStatus(true);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
            };
        }

        // Unregistering first keeps repeated calls from adding the same callbacks twice, which
        // would count each start and stop twice.
        appContext.unregisterActivityLifecycleCallbacks(sActivityLifecycleCallbacks);
        appContext.registerActivityLifecycleCallbacks(sActivityLifecycleCallbacks);
    }

    /**
     * A true value means the app went to the background. The native side is told before any
     * listener runs.
     */
    private static void notifyStatus(boolean backgrounded){

        if(backgrounded){
            Logger.i("切到后台");
        } else {
            Logger.i("回到前台");
        }

        NativeBridge.set_app_background(backgrounded);

        // A null list stored by register makes this loop throw NullPointerException.
        for (ActivityStatusChangedInterface activityStatusChangedInterface: sActivityStatusChangedInterfaces){
            if(backgrounded){
                activityStatusChangedInterface.onBackground();
            } else {
                activityStatusChangedInterface.onForeground();
            }
        }
    }
}
