/*
 * Reacts to the end of a show or hide animation by clearing the owner's j field and reporting a
 * finish event through owner.c_2.a, passing the name from owner.v and the stored callback id. For
 * a hide, it first sets owner.e_2 to INVISIBLE. Start and repeat events are ignored.
 */
package com.dralanix.uniwebview.internal.obfuscated;

import android.view.View;
import android.view.animation.Animation;

public final class TransitionAnimationListener implements Animation.AnimationListener {
    /**
     * Selects which finish event onAnimationEnd reports: ShowTransitionFinished when true,
     * HideTransitionFinished when false.
     */
    public final boolean animateIn;
    /**
     * Passed unchanged with the finish event.
     */
    public final String callbackId;
    public final h0 owner;

    public TransitionAnimationListener(h0 owner, boolean animateIn, String callbackId) {
        this.owner = owner;
        this.animateIn = animateIn;
        this.callbackId = callbackId;
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationEnd(Animation animation) {
        // Cleared on both branches before anything is reported, so j is already null when the
        // finish event goes out.
        owner.j = null;
        if (this.animateIn) {
            owner.c_2.a(owner.v.getName(), P2.ShowTransitionFinished, callbackId);
        } else {
            // Hidden but still taking layout space, set before HideTransitionFinished is
            // reported.
            owner.e_2.setVisibility(View.INVISIBLE);
            owner.c_2.a(owner.v.getName(), P2.HideTransitionFinished, callbackId);
        }
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationStart(Animation animation) {
    }
}
