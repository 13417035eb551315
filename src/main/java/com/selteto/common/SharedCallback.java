package com.selteto.common;

/**
 * Result of a channel's share function.
 */
public interface SharedCallback {
}
