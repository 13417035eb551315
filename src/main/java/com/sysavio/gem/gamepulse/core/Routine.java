/*
 * start, startScene and stopScene share the instance lock, so the start-once flag and the scene
 * timer stay consistent across threads. The foreground and background hooks touch no state.
 */
package com.sysavio.gem.gamepulse.core;

import android.content.Context;
import android.os.SystemClock;

import com.sysavio.gem.gamepulse.GamePulse;
import com.sysavio.gem.gamepulse.interfaces.ActivityStatusChangedInterface;
import com.sysavio.gem.gamepulse.utils.Logger;

/**
 * The session routine of GamePulse: hands the app's identity to the native core once when it
 * starts, times scene loads between startScene and stopScene, and follows foreground/background.
 */
public class Routine implements ActivityStatusChangedInterface {

    private final Context mContext;
    private boolean mStarted;
    /**
     * -1 means no scene is being timed.
     */
    private long mSceneStartMillis = -1L;

    public Routine(Context context) {
        // The application context outlives activities, so holding it keeps no activity alive; if
        // it is null, the given context is used instead.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        GamePulse.publishIdentity(mContext);
        Logger.i("Routine started");
    }

    public synchronized void startScene() {
        // Calling this again before stopScene restarts the timer. elapsedRealtime is monotonic, so
        // wall-clock changes don't skew the measured duration.
        mSceneStartMillis = SystemClock.elapsedRealtime();
    }

    public synchronized void stopScene() {
        if (mSceneStartMillis < 0L) {
            return;
        }
        // For example, a start at 10000 ms and a stop at 10450 ms logs 450 ms.
        Logger.i("scene loaded in " + (SystemClock.elapsedRealtime() - mSceneStartMillis) + " ms");
        mSceneStartMillis = -1L;
    }

    @Override
    public void onForeground() {
        Logger.i("Routine foreground");
    }

    @Override
    public void onBackground() {
        Logger.i("Routine background");
    }
}
