/*
 * Fans out default-network changes from one ConnectivityManager callback to any number of
 * listeners. The callback is registered with the system when the first listener arrives and
 * unregistered when the last one leaves, both under the class lock. isNetworkConnected reads the
 * active network directly and does not depend on any listener.
 */
package com.selteto.common.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.selteto.common.Common;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Network state and changes of the default network, from ConnectivityManager.
 */
public class NetworkHelper {

    public interface NetworkChangeListener {
        void onNetworkAvailable(Network network);

        void onNetworkLost(Network network);
    }

    /**
     * A set, so registering twice is harmless; copy-on-write, so a listener may unregister itself
     * while it is called.
     */
    private static final Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * This is non-null exactly while registered with the system, which prevents a second
     * registration.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    private static ConnectivityManager connectivity() {
        // Uses Common's stored context, so Common.init must have run first.
        return (ConnectivityManager) Common.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager or no active network counts as not connected.
        return info != null && info.isConnected();
    }

    public static synchronized void registerNetworkChangeListener(NetworkChangeListener listener) {
        listeners.add(listener);
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Runs on ConnectivityManager's callback thread outside the class lock, and
                    // the copy-on-write set lets listeners change during this loop.
                    for (NetworkChangeListener l : listeners) {
                        l.onNetworkAvailable(network);
                    }
                }

                @Override
                public void onLost(Network network) {
                    for (NetworkChangeListener l : listeners) {
                        l.onNetworkLost(network);
                    }
                }
            };
            connectivity().registerDefaultNetworkCallback(networkCallback);
        }
    }

    public static synchronized void unregisterNetworkChangeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
        // Removing an unknown listener is harmless, and the system callback is dropped only once
        // the set is empty, so a later register creates a new one.
        if (listeners.isEmpty() && networkCallback != null) {
            connectivity().unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}
