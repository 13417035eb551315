/*
 * Checks that a transition started on h0 reports its end to UnityPlayer as a message of object
 * name, event and callback id. It also checks that a hide transition leaves the container
 * invisible. The animations run by advancing Robolectric's main looper past their 200 ms duration.
 */
package com.dralanix.uniwebview.internal.obfuscated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransitionAnimationListenerTest {

    /**
     * Reads the newest message sent; with no messages this throws, so a missing callback fails the
     * test here.
     */
    private static String[] lastMessage() {
        List<String[]> sent = UnityPlayer.getSentMessages();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void transitionEndsAreSentToUnityAndHideHidesTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        h0 webView = new h0("WebView1", container);

        AlphaAnimation show = new AlphaAnimation(0f, 1f);
        show.setDuration(200);
        webView.startTransition(show, true, "cb-show");
        // Advancing 500 ms, well past the 200 ms animation, lets the end callback fire before the
        // asserts.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(webView.j);
        assertArrayEquals(new String[]{"WebView1", "ShowTransitionFinished", "cb-show"}, lastMessage());
        assertEquals(View.VISIBLE, container.getVisibility());

        AlphaAnimation hide = new AlphaAnimation(1f, 0f);
        hide.setDuration(200);
        webView.startTransition(hide, false, "cb-hide");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The hidden container is expected to be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertArrayEquals(new String[]{"WebView1", "HideTransitionFinished", "cb-hide"}, lastMessage());
    }
}
