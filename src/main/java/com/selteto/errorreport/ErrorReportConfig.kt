/*
 * Holds the app id, environment flags and CrashSight credentials used for error-report setup.
 */
package com.selteto.errorreport

data class ErrorReportConfig(
    var appId: String = "",
    var isDev: Boolean = false,
    var isOverseas: Boolean = false,
    var crashSightId: String = "",
    var crashSightKey: String = ""
)
