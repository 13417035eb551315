package com.mibelix.game;

import android.app.Application;
import android.content.Context;

import com.lorrevel.gem.audio.VolumeKeyControl;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.model.DeviceInfo;
import com.selteto.errorreport.ErrorReportConfig;
import com.selteto.errorreport.ErrorReportManager;
import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;

/**
 * The game's process start.
 */
public class MainApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The config is read before anything reads it (the SDK's attachBaseContext hooks do).
        AppConfig.getInstance().init(this);
        BambooAnalytics.get().attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Common.get().init(this);
        DeviceInfo.initDeviceInfo();
        AppConfig config = AppConfig.getInstance();
        ErrorReportManager.INSTANCE.preInitialize(this, new ErrorReportConfig(config.getAppId(),
                config.getIsDev(), config.isOverseas(), config.crashSightAppId, ""));
        ErrorReportManager.INSTANCE.initialize(this);
        ErrorReportManager.INSTANCE.postInitialize(this);
        VolumeKeyControl.install(this);
        BambooAnalytics.get().applicationCreate(this);
        // A notification tap that starts the game is reported when the game's activity resumes.
        Sdk.getInstance().getBambooNotification().registerActivityLifecycle();
    }
}
