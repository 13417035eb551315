package com.lorrevel.gem.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The tap target of a local push notification: keeps its deep link for consumeDeepLink, brings the
 * game to the front and finishes. It shows nothing.
 */
public class LocalPushLaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String deepLink = intent.getStringExtra(LocalPushPlugin.EXTRA_DEEP_LINK);
        if (deepLink != null && !deepLink.isEmpty()) {
            LocalPushStore.setPendingDeepLink(this, deepLink);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        finish();
    }
}
