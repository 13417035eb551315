/*
 * Stand-in for the UniWebView plug-in's web view holder (the plug-in is a third-party AAR that is
 * not rebuilt). Only the fields that TransitionAnimationListener uses: the running transition j, the
 * messenger c_2, the web view v and its container e_2.
 */
package com.dralanix.uniwebview.internal.obfuscated;

import android.view.View;
import android.view.animation.Animation;

public class h0 {
    Animation j;
    final Messenger c_2 = new Messenger();
    final NamedWebView v;
    final View e_2;

    public h0(String name, View container) {
        v = new NamedWebView(name);
        e_2 = container;
    }

    /** Starts a show or hide transition on the container; its end is reported to Unity. */
    public void startTransition(Animation animation, boolean animateIn, String callbackId) {
        j = animation;
        animation.setAnimationListener(new TransitionAnimationListener(this, animateIn, callbackId));
        e_2.startAnimation(animation);
    }
}
