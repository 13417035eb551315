/*
 * Collects a name and ID number for real-name verification and sends them to the server with the
 * user's token. checkInput runs on every keystroke to recolor the submit button, and again on
 * submit before any request. On success the user is marked verified, the dialog is dismissed and
 * RealAuthCallback.onComplete runs. On failure a toast explains why and the dialog stays open for
 * another try.
 */
package com.welnevia.taptap.auth;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welnevia.taptap.R;
import com.selteto.common.Common;
import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.HttpCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealAuthDialog extends Dialog implements View.OnClickListener {

    private EditText mNameEt;
    private EditText mIdCardEt;
    private AuthRegTextWatcher textWatcher;
    private AntiAddictionManager.RealAuthCallback realAuthCallback;

    private UserInfo userInfo;

    /**
     * The userInfo object is updated in place on success, so callers holding the same object see
     * the verified flag.
     */
    public RealAuthDialog(Context context, UserInfo userInfo) {
        super(context, R.style.BambooDialog);
        this.userInfo = userInfo;
    }

    public void setRealAuthCallback(AntiAddictionManager.RealAuthCallback realAuthCallback) {
        this.realAuthCallback = realAuthCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taptap_sdk_real_auth);
        findViewById(R.id.game_sdk_real_auth).setOnClickListener(this);
        findViewById(R.id.game_sdk_real_auth).setOnClickListener(this);
        // The logout button only reports onExit; it does not close the dialog itself.
        findViewById(R.id.game_sdk_auth_logout).setOnClickListener(this);

        mNameEt = findViewById(R.id.game_sdk_account_real_auth_name);
        mIdCardEt = findViewById(R.id.game_sdk_real_auth_ic_card);
        textWatcher = new AuthRegTextWatcher();
        mNameEt.addTextChangedListener(textWatcher);
        mIdCardEt.addTextChangedListener(textWatcher);
    }

    @Override
    public void dismiss() {
        // Watchers are removed after the base dismiss so no recoloring runs on the closed dialog's
        // fields.
        super.dismiss();

        mNameEt.removeTextChangedListener(textWatcher);
        mIdCardEt.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.game_sdk_real_auth) {
            // The spinner appears before validation, so realAuth hides it again on invalid input.
            showProgressBar(true);
            realAuth();
        } else if (v.getId() == R.id.game_sdk_auth_logout) {
            if (realAuthCallback != null) {
                realAuthCallback.onExit();
            }
        }
    }


    /**
     * Posted to the main handler so that it can be called from any thread, including network
     * callbacks.
     */
    private void showProgressBar(final boolean visibility) {
        Common.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ProgressBar v = findViewById(R.id.bamboo_core_auth_pb);
                if (visibility) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 检查用户的输入是否正确
     *
     * @return -1 if the input is valid, otherwise the string resource id of the error message
     */
    private int checkInput() {
        String name = mNameEt.getText().toString();
        String idCard = mIdCardEt.getText().toString();

        // A name needs at least two characters.
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            return R.string.zhuzi_game_sdk_wrong_input_name;
        } else if (TextUtils.isEmpty(idCard) || idCard.length() < 18 || idCard.length() > 19) {
            return R.string.zhuzi_game_sdk_input_id_card;
        } else {
            String regString = "[0-9]+";
            // Every character but the last must be a digit, and the last may be anything:
            // 12345678901234567X passes, while 1234A678901234567X fails.
            String temp = idCard.substring(0, idCard.length() - 1);
            Pattern p = Pattern.compile(regString);
            Matcher m = p.matcher(temp);
            if (!m.matches()) {
                return R.string.zhuzi_game_sdk_input_id_card;
            }
        }
        return -1;
    }

    public void realAuth() {
        int ret = checkInput();
        if (ret != -1) {
            showProgressBar(false);
            // The int overload of makeText treats ret as a string resource id.
            Toast.makeText(getContext(), ret, Toast.LENGTH_SHORT).show();
            return;
        }
        Network.realAuth(userInfo.getToken(), mNameEt.getText().toString(),
                mIdCardEt.getText().toString(), new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        realAuthSuccess();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        realAuthFail(code, message);
                    }
                });
    }

    private void realAuthSuccess() {
        // The flag is set before the callback so that AntiAddictionManager.check sees the user as
        // verified.
        userInfo.setRealAuth(true);

        Common.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                showProgressBar(false);
            }
        });

        // The callback runs at once on the calling thread, without waiting for the posted dismiss.
        if (realAuthCallback != null) {
            realAuthCallback.onComplete();
        }
    }

    private void realAuthFail(final int code, String message) {
        final String finalMessage;
        // A null or empty server message falls back to a fixed text with the error code appended.
        if (message == null || message.length() < 1) {
            finalMessage = "实名认证失败 " + code;
        } else {
            finalMessage = message;
        }
        Common.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                showProgressBar(false);
                // Connectivity is checked when the toast is shown; if offline, the network message
                // replaces the server's.
                if (!NetworkHelper.isNetworkConnected()) {
                    Toast.makeText(getContext(), R.string.zhuzi_game_sdk_net_net_conn, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), finalMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Keeps the submit button's color in step with checkInput. Only the color changes, so the
     * button still accepts taps and realAuth validates again.
     */
    class AuthRegTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int ret = checkInput();
            Button button = findViewById(R.id.game_sdk_real_auth);
            if (ret == -1) {
                button.setTextColor(getContext().getResources().getColor(R.color.zhuzi_game_sdk_btn_clickable));
            } else {
                button.setTextColor(getContext().getResources().getColor(R.color.zhuzi_game_sdk_btn_unclickable));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
