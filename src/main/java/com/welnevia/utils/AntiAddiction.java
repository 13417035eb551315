/*
 * Limits play time for users under 18 by asking the server whether play is allowed right now.
 * antiAddiction runs a first check and registers a lifecycle callback that re-checks on each
 * resume and cancels the timer on each pause. While the server allows play, a timer repeats the
 * check every five minutes. Once it does not, the timer is cancelled and the listener's onPlayEnd
 * is called.
 */
package com.welnevia.utils;

import android.app.Activity;

import com.welnevia.net.HttpClient;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.net.HttpCallback;

import java.util.Timer;
import java.util.TimerTask;

public class AntiAddiction {

    /**
     * 5*60*1000 = 300000 ms, used both as the first delay and as the period of the timer.
     */
    private static final int TIME_SEC = 5*60*1000;
    private Timer mPlayTimer;
    private AntiAddictionListener listener;

    public void antiAddiction(int age, AntiAddictionListener listener){
        // Ages 18 and over get no checks, no listener and no lifecycle callback.
        if(age >= 18){
            return;
        }
        this.listener = listener;
        checkPlayTime();
        Common.get().registerLifecycleCallback(activityLifecycleCallback);
    }

    private final ActivityLifecycleCallback activityLifecycleCallback = new ActivityLifecycleCallback() {
        @Override
        public void onActivityResumed(Activity activity) {
            checkPlayTime();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            cancelTimer();
        }
    };

    private void checkPlayTime(){
        HttpClient.checkPlayTime(new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONHelper jsonHelper = new JSONHelper(data);
                JSONHelper dataHelper = jsonHelper.getJSONObject("data");
                boolean isHoliday = dataHelper.getBoolean("is_holiday",false);
                int now = dataHelper.getInt("now",-1);
                int weekDay = dataHelper.getInt("weekDay",-1);

                // Play continues only on a holiday or when weekDay is 5 or more, and only when now
                // is 20. For example, weekDay 5 with now 20 keeps the timer, while weekDay 2 on a
                // non-holiday ends play. Missing fields default to -1 and false, which end play.
                if(isHoliday || weekDay >= 5){
                    if(now == 20){
                        sendAddPlayTime();
                    }else {
                        cancelTimer();
                        if(listener != null){
                            listener.onPlayEnd();
                        }
                    }
                }else {
                    cancelTimer();
                    if(listener != null){
                        listener.onPlayEnd();
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    private void sendAddPlayTime(){
        // The null check keeps repeated successful checks from stacking timers. cancelTimer clears
        // the field so a later check can start a new one.
        if (mPlayTimer == null) {
            mPlayTimer = new Timer();
            mPlayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread.
                    checkPlayTime();
                }
            }, TIME_SEC, TIME_SEC);
        }
    }

    private void cancelTimer() {
        if (mPlayTimer != null){
            try {
                mPlayTimer.cancel();
                mPlayTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface AntiAddictionListener {

        void onPlayEnd();

    }
}
