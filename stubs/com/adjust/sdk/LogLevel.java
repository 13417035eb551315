/*
 * Stand-in for the Adjust Android SDK 4.x (an attribution service, not rebuilt): its log levels.
 */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
