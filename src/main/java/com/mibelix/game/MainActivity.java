/*
 * Makes the Unity player the activity's whole content view and hands new intents, activity results
 * and permission results to the Sdk singleton. Key presses go first to Common's callbacks. When
 * Unity unloads, the task moves to the back, and when Unity quits, the activity finishes.
 */
package com.mibelix.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selteto.common.Common;
import com.selteto.common.helper.SPHelper;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.welnevia.Sdk;

/**
 * The game's launcher activity: its content is the Unity player.
 */
public class MainActivity extends Activity implements IUnityPlayerLifecycleEvents {
    /**
     * Set in onCreate, so getUnityPlayer returns null before then.
     */
    protected BambooUnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new BambooUnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // Consent stored at an earlier launch lets Unity register its phone-call listener at once.
        if (SPHelper.getParams(this, "AcceptAgreement", false)) {
            mUnityPlayer.acceptAgreement();
        }
    }

    // The activity events that the SDK waits for.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sdk.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Sdk.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Common.onKeyDown asks every registered callback, and the activity's own key handling
        // runs only when none of them consumed the key.
        return Common.get().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public BambooUnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // moveTaskToBack(true) keeps the activity alive behind other tasks rather than finishing
        // it.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
        finish();
    }
}
