package com.sysavio.restartlib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Three ways to restart the host app; each relaunches the package's launcher activity in a fresh
 * task and then ends the current process.
 */
public class RestartPlugin {
    private final Activity activity;
    private static final String TAG = "RestartPlugin";

    public RestartPlugin(Activity activity) {
        this.activity = activity;
        Log.d(TAG, "RestartPlugin initialized");
    }

    /**
     * Restart the app immediately
     * This method closes the current app and reopens it
     */
    public void restartAppImmediately() {
        Log.d(TAG, "restartAppImmediately called");
        
        // Errors are only logged; an exception before the exit is posted leaves the app running.
        try {
            Intent launchIntent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
            
            // No launcher activity for this package: nothing is scheduled and the app stays open.
            if (launchIntent == null) {
                Log.e(TAG, "Launch intent is null");
                return;
            }
            
            // Add flags to clear the app's task stack
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Use PendingIntent so the launch can fire after the current process has exited
            PendingIntent pendingIntent = PendingIntent.getActivity(
                activity,
                0,
                launchIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // Schedule the restart
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // Without an AlarmManager the app still exits below, with nothing scheduled to bring
            // it back.
            if (alarmManager != null) {
                // Fires 500 ms from now while the process exits after 100 ms, so the launch comes
                // about 400 ms after exit. RTC does not wake a sleeping device.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
                Log.d(TAG, "Restart scheduled via AlarmManager");
            }
            
            // Exit the current app
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.d(TAG, "Exiting application");
                activity.finish();
                // Ends the whole process, not just this activity.
                System.exit(0);
            }, 100);
            
        } catch (Exception e) {
            Log.e(TAG, "Error restarting app", e);
        }
    }

    /**
     * Restart the app with a delay
     * @param delayMillis The delay in milliseconds before restarting
     */
    public void restartAppWithDelay(int delayMillis) {
        Log.d(TAG, "restartAppWithDelay called with delay: " + delayMillis);
        
        // The delay and the restart run on the main looper, whatever thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // Get the launch intent
                Intent launchIntent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
                
                // Without a launch intent nothing happens and the process stays alive.
                if (launchIntent != null) {
                    // Add flags to clear the app's task stack
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // Start the app
                    activity.startActivity(launchIntent);
                    
                    // Kill the current process
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        activity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }, 100);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in delayed restart", e);
            }
        }, delayMillis);
    }

    /**
     * Alternative method using Phoenix technique
     */
    public void restartAppWithPhoenix() {
        Log.d(TAG, "restartAppWithPhoenix called");
        
        try {
            // Get the package manager's launch intent
            Intent launchIntent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
            
            if (launchIntent != null) {
                // Create a new task
                Intent intent = Intent.makeRestartActivityTask(launchIntent.getComponent());
                activity.startActivity(intent);
                
                // Exit the process
                Runtime.getRuntime().exit(0);
            }
        } catch (Exception e) {
            // Only an exception falls back to restartAppImmediately; a null launch intent does
            // not.
            Log.e(TAG, "Error in Phoenix restart", e);
            // Fallback to simple restart
            restartAppImmediately();
        }
    }
}
