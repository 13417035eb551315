/*
 * Routes error reporting to a provider chosen by app id, and forwards each call only when a
 * provider was created. preInitialize must run first: it stores the config, builds the provider
 * and calls the provider's preInitialize. initialize then needs both the config and the provider,
 * while the other calls do nothing when no provider exists.
 */
package com.selteto.errorreport

import android.content.Context
import android.util.Log
import android.webkit.WebView
import com.selteto.errorreport.provider.CrashSightProvider
import com.selteto.errorreport.provider.IErrorReportProvider

object ErrorReportManager {

    private const val TAG = "ErrorReportManager"

    private var provider: IErrorReportProvider? = null

    private var config: ErrorReportConfig? = null

    private var isPreInitialize = false

    val preInitializeStatus
        get() = isPreInitialize

    fun preInitialize(
        context: Context,
        config: ErrorReportConfig
    ) {
        this.config = config
        this.provider = createProvider(config.appId)
        this.provider?.preInitialize(context, config)
        // This stays false for unrecognized app ids, because no provider is built for them.
        this.isPreInitialize = this.provider != null
    }

    fun initialize(
        context: Context
    ) {
        val config = config
        val provider = provider
        // Without an earlier preInitialize, both values are null and only a debug log is written.
        if (provider != null && config != null) {
            provider.initialize(context, config)
        } else {
            Log.d(TAG, "ErrorReportManager sdk java init failure")
        }
    }

    fun postInitialize(
        context: Context?
    ) {
        provider?.postInitialize(context)
    }

    private fun createProvider(
        appId: String
    ): IErrorReportProvider? {
        // Only ids 1010 and 1038 get a CrashSight provider, and any other id returns null.
        return when(appId) {
            "1010", "1038" -> CrashSightProvider()
            else -> null
        }
    }

    fun setUserId(
        userId: String
    ) {
        provider?.setUserId(userId)
    }

    fun reportError(
        throwable: Throwable,
        extraInfo: Map<String, String>? = null
    ) {
        provider?.reportError(throwable, extraInfo)
    }

    fun setJavascriptMonitor(
        webView: WebView,
        enable: Boolean
    ) {
        provider?.setJavascriptMonitor(webView, enable)
    }
}
