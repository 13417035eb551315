package com.selteto.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the process's activities for Common: the current one and the game's own one (the
 * launcher activity, as opposed to an SDK page).
 */
public class ActivityManager {
    private final List<Activity> activities = new ArrayList<>();
    private int startedCount;
    private Activity current;

    /**
     * Not null, not finishing and not destroyed.
     */
    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * True while at least one activity of the process is started.
     */
    public static boolean isForeground() {
        return Common.get().getActivityManager().startedCount > 0;
    }

    public Activity getActivity() {
        return current;
    }

    public Activity getOwnActivity() {
        for (Activity activity : activities) {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            ComponentName component = launch == null ? null : launch.getComponent();
            if (component != null && component.getClassName().equals(activity.getClass().getName())) {
                return activity;
            }
        }
        return null;
    }

    void onCreated(Activity activity) {
        activities.add(activity);
        current = activity;
    }

    void onStarted() {
        startedCount++;
    }

    void onResumed(Activity activity) {
        current = activity;
    }

    void onStopped() {
        startedCount--;
    }

    void onDestroyed(Activity activity) {
        activities.remove(activity);
        if (current == activity) {
            current = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }
}
