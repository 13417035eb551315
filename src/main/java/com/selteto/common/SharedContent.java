package com.selteto.common;

/**
 * Content handed to a channel's share function.
 */
public class SharedContent {
}
