/*
 * Turns an alarm broadcast into a call to LocalPushPlugin.deliver. The push fields come from the
 * intent's extras, and the expiry is resolved from the intent together with the record stored for
 * the same id.
 */
package com.lorrevel.gem.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm broadcast ACTION_SHOW_<id> that LocalPushPlugin schedules and delivers the
 * push it carries.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(LocalPushPlugin.EXTRA_ID, 0);
        // The record is null when nothing is stored for this id, and an intent without an id extra
        // reads id 0.
        LocalPushStore.Record persisted = LocalPushStore.get(context, id);
        long expireAtMillis = LocalPushPlugin.resolveExpireAtMillis(intent, persisted);
        LocalPushPlugin.deliver(context, id,
            intent.getStringExtra(LocalPushPlugin.EXTRA_TITLE),
            intent.getStringExtra(LocalPushPlugin.EXTRA_BODY),
            intent.getStringExtra(LocalPushPlugin.EXTRA_DEEP_LINK),
            intent.getLongExtra(LocalPushPlugin.EXTRA_TRIGGER_AT, 0L),
            intent.getBooleanExtra(LocalPushPlugin.EXTRA_SHOW_IN_FOREGROUND, false),
            expireAtMillis);
    }
}
