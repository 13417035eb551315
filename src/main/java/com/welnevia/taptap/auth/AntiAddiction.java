/*
 * Runs the server-side play-time check for one user and keeps it running. checkPlayTime asks the
 * server, and parseJSON turns the reply into a decision. For an allowed minor, a one-minute timer
 * reports play through addPlayTime, whose reply goes through parseJSON again. Failed requests are
 * retried every ten seconds, or once the network returns when the device is offline. Decisions go
 * to the owning AntiAddictionManager, which shows a dialog or gets the single onComplete.
 */
package com.welnevia.taptap.auth;

import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.HttpCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiAddiction {

    /**
     * One minute in milliseconds: both the delay and the period of the play-time report timer.
     */
    private static final int TIME_SEC = 60 * 1000;
    /**
     * Ten seconds in milliseconds: both the delay and the period of the retry timer.
     */
    private static final int TIME_NET_RETRY = 10 * 1000;
    private final UserInfo userInfo;
    private final AntiAddictionManager antiAddictionManager;
    /**
     * Non-null only while play-time reports are scheduled; sendAddPlayTime checks it so at most
     * one reporting timer exists.
     */
    private Timer mPlayTimer;
    /**
     * Non-null only while retries are scheduled; sendNetTimer checks it so at most one retry timer
     * exists.
     */
    private Timer mNetRetryTimer;
    /**
     * 是否被回调
     */
    private boolean mIsCallback;

    public AntiAddiction(UserInfo userInfo, AntiAddictionManager antiAddictionManager) {
        this.userInfo = userInfo;
        this.antiAddictionManager = antiAddictionManager;
    }

    /**
     * Entry point and retry target: the first request, each retry tick and a regained network all
     * come back here with the user's current token.
     */
    public void checkPlayTime() {
        Network.checkPlayTime(userInfo.getToken(), new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // A successful reply ends any retry loop that a failed request started; a reply
                // that cannot be read starts it again.
                cancelNetTimer();
                parseJSON(response);
            }

            @Override
            public void onFail(int code, String message) {
                // Offline, timed retries would only fail again, so they stop and the listener
                // waits for a connection; online failures retry every ten seconds until a reply
                // arrives.
                if (!NetworkHelper.isNetworkConnected()) {
                    cancelNetTimer();
                    NetworkHelper.registerNetworkChangeListener(networkChangeListener);
                } else {
                    sendNetTimer();
                }
            }
        });
    }

    /**
     * Runs checkPlayTime once when a connection returns and then unregisters itself, so the next
     * offline failure registers it again.
     */
    private final NetworkHelper.NetworkChangeListener networkChangeListener = new NetworkHelper.NetworkChangeListener() {

        @Override
        public void onNetworkAvailable(android.net.Network network) {
            checkPlayTime();
            NetworkHelper.unregisterNetworkChangeListener(this);
        }

        @Override
        public void onNetworkLost(android.net.Network network) {

        }
    };

    /**
     * A null reply is ignored. Every key is read before any is acted on, so one missing key throws,
     * the whole reply is dropped and the check is retried as after a failed request.
     */
    private void parseJSON(String str) {
        if (str != null) {
            try {
                JSONObject json = new JSONObject(str);

                JSONObject data = json.getJSONObject("data");

                int age = data.getInt("age");
                int sum = data.getInt("sum");
                int num = data.getInt("num");
                int playLimit = data.getInt("play_limit");
                int now = data.getInt("now");
                int isRealAuth = data.getInt("is_real_auth");
                int userId = data.getInt("user_id");
                int weekDay = data.getInt("weekDay");
                boolean isHoliday = data.getBoolean("is_holiday");

                // The age is stored before any branch, so AntiAddictionManager.check sees the
                // server's value even when this reply ends in a dialog.
                userInfo.setAge(age);
                // No decision is made without real-name verification; the manager's check runs
                // again once the dialog completes.
                if (isRealAuth != 1) {
                    antiAddictionManager.showRealAuth();
                    return;
                }

                // Adults need no tracking, so both timers stop and completion is reported.
                if (age >= 18) {
                    cancelNetTimer();
                    cancelPlayTimer();
                    callback();
                    return;
                }
                // Minors may only play on weekend days or holidays, and only when "now" is 20
                if (weekDay < 5 && !isHoliday) {
                    // Trace: age 16, weekDay 3 and is_holiday false land here, so the play-end
                    // dialog shows, all timers stop and no onComplete follows.
                    antiAddictionManager.showAntiAddiction();
                    cancelNetTimer();
                    cancelPlayTimer();
                    return;
                }

                if (now != 20) {
                    antiAddictionManager.showAntiAddiction();
                    cancelNetTimer();
                    cancelPlayTimer();
                    return;
                }
                // Trace: age 16, weekDay 6 and now 20 reach here; the report timer starts only if
                // it is not already running.
                sendAddPlayTime();
                // This line is reached again by each passing report reply, but mIsCallback limits
                // onComplete to the first time.
                callback();
            } catch (JSONException e) {
                e.printStackTrace();
                sendNetTimer();
            }
        }
    }

    /**
     * Reports completion to the manager's callback at most once per instance, however many replies
     * pass the checks.
     */
    private void callback() {
        if (!mIsCallback) {
            mIsCallback = true;
            antiAddictionManager.getAntiAddictionCallback().onComplete();
        }
    }

    private void sendNetTimer() {
        if (mNetRetryTimer == null) {
            mNetRetryTimer = new Timer();
            mNetRetryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkPlayTime();
                }
            }, TIME_NET_RETRY, TIME_NET_RETRY);
        }
    }

    public void cancelNetTimer() {
        if (mNetRetryTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared to let
            // sendNetTimer build a new one.
            mNetRetryTimer.cancel();
            mNetRetryTimer = null;
        }
    }

    private void sendAddPlayTime() {
        if (mPlayTimer == null) {
            mPlayTimer = new Timer();
            // The first report comes one minute after the check passes, then one every minute
            // until cancelPlayTimer.
            mPlayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    addPlayTime();
                }
            }, TIME_SEC, TIME_SEC);
        }
    }

    public void cancelPlayTimer() {
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
            mPlayTimer = null;
        }
    }

    /**
     * Reports play to the server. The reply is judged by parseJSON like a check reply, so a reply
     * that no longer passes shows the play-end dialog and stops reporting.
     */
    private void addPlayTime() {
        Network.addPlayTime(userInfo.getToken(), new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                cancelNetTimer();
                parseJSON(response);
            }

            @Override
            public void onFail(int code, String message) {
                // Failures are handled as in checkPlayTime, and recovery goes through
                // checkPlayTime rather than another report.
                if (!NetworkHelper.isNetworkConnected()) {
                    cancelNetTimer();
                    NetworkHelper.registerNetworkChangeListener(networkChangeListener);
                } else {
                    sendNetTimer();
                }
            }
        });
    }
}
