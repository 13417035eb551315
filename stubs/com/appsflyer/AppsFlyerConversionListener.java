/*
 * Stand-in for the AppsFlyer Android SDK (an attribution service, not rebuilt): the conversion data
 * listener init takes; AFAdvert hands none and the stand-in calls none.
 */
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
