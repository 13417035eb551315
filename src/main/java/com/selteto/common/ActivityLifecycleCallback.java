package com.selteto.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Activity events dispatched by Common. Every hook does nothing; subclasses override the ones they
 * need.
 */
public class ActivityLifecycleCallback {

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * @return true when the key was consumed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
