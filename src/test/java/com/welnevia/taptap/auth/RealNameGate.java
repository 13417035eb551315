package com.welnevia.taptap.auth;

import android.app.Dialog;
import android.widget.EditText;

import com.welnevia.taptap.R;

import org.robolectric.shadows.ShadowDialog;

/**
 * A TapTap login runs the real-name gate before Unity hears loginComplete; tests of other jobs
 * start behind it, as a player does: an open real-name dialog is answered once with an adult.
 */
public class RealNameGate {
    public static final String ADULT_ID = "110105199003070025";

    public static void passAsAdult() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof RealAuthDialog && dialog.isShowing()
                && ((EditText) dialog.findViewById(R.id.game_sdk_account_real_auth_name)).length() == 0) {
            submit(dialog, "张三", ADULT_ID);
        }
    }

    static void submit(Dialog dialog, String name, String idCard) {
        ((EditText) dialog.findViewById(R.id.game_sdk_account_real_auth_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.game_sdk_real_auth_ic_card)).setText(idCard);
        dialog.findViewById(R.id.game_sdk_real_auth).performClick();
    }
}
