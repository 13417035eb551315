/*
 * Shows the play-end notice and turns its two buttons into PlayEndCallback calls. It cannot be
 * dismissed by back or an outside touch, so the buttons are the only way to act on it.
 */
package com.welnevia.taptap.auth;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.welnevia.taptap.R;

public class PlayEndDialog extends Dialog implements View.OnClickListener {

    public AntiAddictionManager.PlayEndCallback antiAddictionCallback;

    public PlayEndDialog(Context context) {
        super(context, R.style.BambooDialog);
    }

    public void setAntiAddictionCallback(AntiAddictionManager.PlayEndCallback antiAddictionCallback) {
        this.antiAddictionCallback = antiAddictionCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taptap_sdk_anti_addiction);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.tap_sdk_anti_addiction_confirm).setOnClickListener(this);
        findViewById(R.id.tap_sdk_anti_addiction_switch_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tap_sdk_anti_addiction_confirm) {
            // Until setAntiAddictionCallback is called, clicks do nothing and the dialog stays
            // open.
            if (antiAddictionCallback != null) {
                antiAddictionCallback.onExit();
            }
        } else if (v.getId() == R.id.tap_sdk_anti_addiction_switch_account) {
            if (antiAddictionCallback != null) {
                antiAddictionCallback.onSwitchAccount();
            }
        }
    }
}
