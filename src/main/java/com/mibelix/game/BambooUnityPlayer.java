/*
 * Extends the Unity player so that the phone call listener is registered only once the agreement
 * has been accepted. Whichever of acceptAgreement and addPhoneCallListener runs second triggers
 * the superclass registration, so the two calls may arrive in either order.
 */
package com.mibelix.game;

import android.content.Context;
import android.view.View;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class BambooUnityPlayer extends UnityPlayer {
    /**
     * Set by acceptAgreement and never cleared.
     */
    private boolean acceptAgreement;
    /**
     * Records that a listener request arrived, so that acceptAgreement can replay it later.
     */
    private boolean addPhoneCallListener;

    public BambooUnityPlayer(Context context) {
        super(context);
    }

    public BambooUnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context, events);
    }

    public void acceptAgreement() {
        this.acceptAgreement = true;
        // Calls the override rather than super; with both flags now true, the override goes on to
        // register.
        if (this.addPhoneCallListener) {
            this.addPhoneCallListener();
        }
    }

    // Defers registering the phone call listener until the agreement has been accepted
    @Override
    protected void addPhoneCallListener() {
        this.addPhoneCallListener = true;
        if (this.acceptAgreement) {
            super.addPhoneCallListener();
        }
    }

    protected boolean handleFocus(boolean focused) {
        throw new AbstractMethodError();
    }

    protected void hidePreservedContent() {
        throw new AbstractMethodError();
    }

    protected void cleanupResourcesForDestroy() {
        throw new AbstractMethodError();
    }

    protected void onOrientationChanged(int previousOrientation, int newOrientation) {
        throw new AbstractMethodError();
    }

    protected View getViewForPadding() {
        throw new AbstractMethodError();
    }
}
