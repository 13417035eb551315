/*
 * Stand-in for the Unity engine's player view (the engine is the host program and is not rebuilt).
 * It keeps the members the project calls: the two constructors, the phone-call listener hook that the
 * engine runs when it starts, the current activity and UnitySendMessage, which logs each message and
 * keeps it for the example and the tests to read.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    private static final List<String[]> SENT_MESSAGES = new ArrayList<>();

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        this(context, null);
    }

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        // The engine's view takes focus (also in touch mode), so the window's keys reach it.
        setFocusableInTouchMode(true);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        // The engine registers its phone-call listener while it starts.
        addPhoneCallListener();
    }

    /** Registers the engine's phone-state listener, which pauses the game's sound during a call. */
    protected void addPhoneCallListener() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                Log.i(TAG, "call state " + state);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
        Log.i(TAG, "phone call listener registered");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        synchronized (SENT_MESSAGES) {
            SENT_MESSAGES.add(new String[]{gameObject, method, message});
        }
    }

    /** The messages sent so far, each as {gameObject, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (SENT_MESSAGES) {
            return new ArrayList<>(SENT_MESSAGES);
        }
    }
}
