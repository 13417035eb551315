package com.selteto.common;

/**
 * Passes a channel's own events through to the game.
 */
public interface EventPenetrateCallback {
    void onEvent(String event, String data);
}
