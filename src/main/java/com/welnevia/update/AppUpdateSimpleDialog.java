package com.welnevia.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Window;

import com.welnevia.R;

/**
 * The overseas forced-update notice: it stays until the game is updated; its button opens the
 * game's page in the store.
 */
public class AppUpdateSimpleDialog extends Dialog {

    public AppUpdateSimpleDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bamboo_core_update_simple);
        setCancelable(false);
        findViewById(R.id.bamboo_core_update_store).setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                Log.e("AppUpdateSimpleDialog", "no store app: " + e.getMessage());
            }
        });
    }
}
