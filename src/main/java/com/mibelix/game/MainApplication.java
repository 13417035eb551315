package com.mibelix.game;

import android.app.Application;

import com.lorrevel.gem.audio.VolumeKeyControl;

/**
 * The game's process start.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VolumeKeyControl.install(this);
    }
}
