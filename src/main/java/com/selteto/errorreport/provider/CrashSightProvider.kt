/*
 * Adapts the crash-report provider contract to CrashSight, passing each call straight to the
 * library and using the application context where one is needed. Setup runs in three steps:
 * configure with the id, key and dev flag, then start, then turn on crash capture.
 */
package com.selteto.errorreport.provider

import android.content.Context
import android.webkit.WebView
import com.crashsight.CrashSight
import com.selteto.errorreport.ErrorReportConfig

/**
 * Reports crashes and errors through CrashSight.
 */
class CrashSightProvider : IErrorReportProvider {

    override fun preInitialize(context: Context, config: ErrorReportConfig) {
        CrashSight.configure(context.applicationContext, config.crashSightId, config.crashSightKey, config.isDev)
    }

    override fun initialize(context: Context, config: ErrorReportConfig) {
        CrashSight.start(context.applicationContext)
    }

    override fun postInitialize(context: Context?) {
        CrashSight.enableCrashCapture()
    }

    override fun setUserId(userId: String) {
        CrashSight.setUserId(userId)
    }

    override fun reportError(throwable: Throwable, extraInfo: Map<String, String>?) {
        // A null extraInfo becomes an empty map before posting.
        CrashSight.postException(throwable, extraInfo ?: emptyMap())
    }

    override fun setJavascriptMonitor(webView: WebView, enable: Boolean) {
        CrashSight.setJavascriptMonitor(webView, enable)
    }
}
