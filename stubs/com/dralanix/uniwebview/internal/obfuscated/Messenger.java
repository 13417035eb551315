/*
 * Stand-in for the UniWebView plug-in's messenger (the type of h0.c_2): it sends an event to the
 * web view's game object in Unity, the callback id as the message.
 */
package com.dralanix.uniwebview.internal.obfuscated;

import com.unity3d.player.UnityPlayer;

final class Messenger {
    void a(String webViewName, P2 event, String callbackId) {
        UnityPlayer.UnitySendMessage(webViewName, event.name(), callbackId);
    }
}
