/*
 * Drives the anti-addiction flow for one user and sends its outcome through AntiAddictionCallback.
 * antiAddiction stores the user and the callback, then runs check. check completes at once for a
 * known adult and asks for real-name verification when it is missing. Otherwise it hands off to a
 * new AntiAddiction server check, which calls back into showRealAuth, showAntiAddiction and
 * getAntiAddictionCallback. A finished real-name dialog re-enters check.
 */
package com.welnevia.taptap.auth;

import android.app.Activity;

import com.selteto.common.ActivityManager;
import com.selteto.common.Common;
import com.selteto.common.model.UserInfo;

public class AntiAddictionManager {

    public AntiAddictionCallback antiAddictionCallback;
    private UserInfo userInfo;

    /**
     * Must be called before check or either show method, since they read the user and callback set
     * only here.
     */
    public void antiAddiction(UserInfo userInfo, AntiAddictionCallback callback) {
        antiAddictionCallback = callback;
        this.userInfo = userInfo;
        check();
    }

    public void check() {
        // Uses the locally cached age, which AntiAddiction updates from each server reply.
        if (userInfo.getAge() >= 18) {
            antiAddictionCallback.onComplete();
            return;
        }
        if (!userInfo.getRealAuth()) {
            showRealAuth();
            return;
        }
        // Each pass builds a new AntiAddiction with its own timers and its own one-time
        // completion.
        antiAddiction(userInfo);
    }

    public void showRealAuth() {
        Activity activity = Common.get().getActivityManager().getOwnActivity();
        // With no valid activity, nothing is shown and no callback fires.
        if (ActivityManager.isValid(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RealAuthDialog realAuthDialog = new RealAuthDialog(activity, userInfo);
                    realAuthDialog.setRealAuthCallback(new RealAuthCallback() {
                        @Override
                        public void onComplete() {
                            // The flag is set before check so that the re-run skips this dialog
                            // and goes on to the server check.
                            userInfo.setRealAuth(true);
                            check();
                        }

                        @Override
                        public void onExit() {
                            antiAddictionCallback.onExitGame();
                        }
                    });
                    realAuthDialog.show();
                }
            });
        }
    }

    /**
     * 防沉迷
     */
    private void antiAddiction(UserInfo userInfo) {
        AntiAddiction ant = new AntiAddiction(userInfo, this);
        ant.checkPlayTime();
    }

    public AntiAddictionCallback getAntiAddictionCallback() {
        return antiAddictionCallback;
    }

    public void showAntiAddiction() {
        final Activity activity = Common.get().getActivityManager().getActivity();
        if (ActivityManager.isValid(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayEndDialog playEndDialog = new PlayEndDialog(activity);
                    playEndDialog.setAntiAddictionCallback(new PlayEndCallback() {
                        @Override
                        public void onSwitchAccount() {
                            // Switching account closes the dialog, while exit leaves it showing.
                            playEndDialog.dismiss();
                            antiAddictionCallback.onSwitchAccount();
                        }

                        @Override
                        public void onExit() {
                            antiAddictionCallback.onExitGame();
                        }
                    });
                    playEndDialog.show();
                }
            });
        }
    }

    public interface AntiAddictionCallback {

        void onComplete();

        void onSwitchAccount();

        void onExitGame();
    }

    public interface RealAuthCallback {

        void onComplete();

        void onExit();
    }

    public interface PlayEndCallback {

        void onSwitchAccount();

        void onExit();

    }

}
