/*
 * Contract for one crash-report service. It has three start-up phases, and only the last takes a
 * nullable context and no config. It also covers user tagging, error reports with optional extras
 * and WebView script monitoring.
 */
package com.selteto.errorreport.provider

import android.content.Context
import android.webkit.WebView
import com.selteto.errorreport.ErrorReportConfig

/**
 * One crash-report service behind ErrorReportManager.
 */
interface IErrorReportProvider {

    fun preInitialize(context: Context, config: ErrorReportConfig)

    fun initialize(context: Context, config: ErrorReportConfig)

    fun postInitialize(context: Context?)

    fun setUserId(userId: String)

    fun reportError(throwable: Throwable, extraInfo: Map<String, String>?)

    fun setJavascriptMonitor(webView: WebView, enable: Boolean)
}
