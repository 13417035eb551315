/*
 * A process-wide singleton: init stores the application context and registers a Tracker whose
 * lifecycle events update the ActivityManager and are handed on to each registered
 * ActivityLifecycleCallback. The Tracker does not see permission results, activity results or key
 * presses, so activities pass those in through the public methods. Each dispatch loops over a copy
 * of the callback list taken under the lock, so a callback may register or unregister during
 * dispatch.
 */
package com.selteto.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.UserInfo;
import com.selteto.errorreport.ErrorReportManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The common library's process state: the application context, the tracked activities, the user,
 * and the activity events handed to registered ActivityLifecycleCallback objects.
 */
public class Common {
    /**
     * Created eagerly, so get never returns null.
     */
    private static final Common INSTANCE = new Common();
    /**
     * Created lazily under the class lock and bound to the main looper, so posted work runs on the
     * main thread whichever thread asked first.
     */
    private static Handler mainHandler;

    private Context context;
    /**
     * init replaces this for a new application, discarding any activities tracked before.
     */
    private ActivityManager activityManager = new ActivityManager();
    private final List<ActivityLifecycleCallback> callbacks = new ArrayList<>();

    private Common() {
    }

    public static Common get() {
        return INSTANCE;
    }

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Keeps the application context and starts tracking its activities. Later calls with the same
     * application do nothing.
     */
    public synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Comparing application contexts means an Activity and its Application pass the same
        // check. A repeat call would otherwise register a second Tracker and count every event
        // twice.
        if (app == context) {
            return;
        }
        // The cast below requires the application context to be an Application.
        context = app;
        activityManager = new ActivityManager();
        ((Application) app).registerActivityLifecycleCallbacks(new Tracker());
    }

    public Context getContext() {
        return context;
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    /**
     * Keeps the signed-in user and hands its id to the error reports.
     */
    public void setUserInfo(UserInfo userInfo) {
        // Nothing is kept here: a null user or null user id is ignored, and the id only goes to
        // the error reports.
        if (userInfo != null && userInfo.getUserID() != null) {
            ErrorReportManager.INSTANCE.setUserId(userInfo.getUserID());
        }
    }

    /**
     * Records the user's consent in the SDK's preferences.
     */
    public void acceptAgreement() {
        // This uses the context kept by init, so init must have run first.
        SPHelper.saveParams(context, "AcceptAgreement", true);
    }

    public synchronized void registerLifecycleCallback(ActivityLifecycleCallback callback) {
        // Null and duplicates (by equals) are ignored, so a callback is called once per event.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregisterLifecycleCallback(ActivityLifecycleCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * A copy, since callbacks unregister themselves while they are called.
     */
    private synchronized List<ActivityLifecycleCallback> callbacks() {
        // The copy is taken under the lock, so the lock is not held while the callbacks run.
        return new ArrayList<>(callbacks);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityLifecycleCallback callback : callbacks()) {
            callback.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityLifecycleCallback callback : callbacks()) {
            callback.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * @return true when a callback consumed the key
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        for (ActivityLifecycleCallback callback : callbacks()) {
            // Because |= does not short-circuit, every callback sees the key even after one
            // consumes it, and the result is true if any callback returned true.
            consumed |= callback.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * Each access reads activityManager through the enclosing instance, so the Tracker always
     * updates the manager that init installed last.
     */
    private class Tracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityManager.onCreated(activity);
            for (ActivityLifecycleCallback callback : callbacks()) {
                callback.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Starts and stops only move the count behind ActivityManager.isForeground, and they
            // are not passed to callbacks.
            activityManager.onStarted();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The manager updates before the callbacks run, so a callback reading the current
            // activity sees this one.
            activityManager.onResumed(activity);
            for (ActivityLifecycleCallback callback : callbacks()) {
                callback.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityLifecycleCallback callback : callbacks()) {
                callback.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityManager.onStopped();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The activity leaves tracking before the callbacks run, so they see the current
            // activity already moved on.
            activityManager.onDestroyed(activity);
            for (ActivityLifecycleCallback callback : callbacks()) {
                callback.onActivityDestroyed(activity);
            }
        }
    }
}
