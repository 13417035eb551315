/*
 * Stand-in for the UniWebView plug-in's event kinds sent to Unity (only the two transition ends).
 */
package com.dralanix.uniwebview.internal.obfuscated;

public enum P2 {
    ShowTransitionFinished,
    HideTransitionFinished
}
