/*
 * Restarts the app by relaunching its main activity from a short-lived proxy activity, then ending
 * the proxy's own process. After a half-second delay it starts the package's launch intent in a
 * new task. Whether that start succeeds or throws, it then finishes the proxy and kills the
 * current process. When the package has no launch intent, it finishes and kills the process at
 * once.
 */
package com.mibelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class RestartProxyActivity extends Activity {
    private static final String TAG = "RestartProxy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "RestartProxyActivity onCreate, pid=" + android.os.Process.myPid());

        // Get the main activity launch intent
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // NEW_TASK lets the intent start a task of its own, and CLEAR_TOP removes any
            // activities stacked above an existing instance of the main activity.
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            final Context activity = this;
            // The no-argument Handler binds to the looper of the thread running onCreate, so the
            // Runnable runs on that thread after 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "Starting main activity...");
                        activity.startActivity(launchIntent);
                        Log.d(TAG, "Main activity started, finishing proxy.");
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to start activity", e);
                    } finally {
                        // Placed in finally so that the proxy closes and its process ends even
                        // when startActivity throws.
                        RestartProxyActivity.this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }, 500L);
        } else {
            Log.e(TAG, "Launch intent is null, finishing.");
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
