package com.sysavio.gem.gamepulse.core;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.sysavio.gem.gamepulse.utils.Logger;

/**
 * Watches the system's memory pressure for GamePulse and logs it. The registered callbacks keep it
 * alive after GamePulse drops its reference.
 */
public class SystemWatcher implements ComponentCallbacks2 {

    private final Context mContext;

    public SystemWatcher(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void start() {
        mContext.registerComponentCallbacks(this);
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.w("onTrimMemory level=" + level);
    }

    @Override
    public void onLowMemory() {
        Logger.w("onLowMemory");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
