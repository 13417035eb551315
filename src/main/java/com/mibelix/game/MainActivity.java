package com.mibelix.game;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.IUnityPlayerLifecycleEvents;

/**
 * The game's launcher activity: its content is the Unity player.
 */
public class MainActivity extends Activity implements IUnityPlayerLifecycleEvents {
    protected BambooUnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new BambooUnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    public BambooUnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    @Override
    public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
        finish();
    }
}
