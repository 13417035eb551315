/*
 * Stand-in for the Adjust Android SDK 4.x (an attribution service, not rebuilt): the result type
 * its listeners are handed; the stand-in never creates one, as no Adjust server answers.
 */
package com.adjust.sdk;

public class AdjustSessionSuccess {
}
