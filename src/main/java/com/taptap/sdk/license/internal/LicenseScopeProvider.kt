/*
 * Supplies coroutine scopes that run their work on a dedicated thread named tap_license.
 */
package com.taptap.sdk.license.internal

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

internal object LicenseScopeProvider : () -> CoroutineScope {
    /**
     * Each call builds a new single-thread executor, so scopes from separate calls never share a
     * thread.
     */
    override operator fun invoke(): CoroutineScope {
        return CoroutineScope(
            Executors.newSingleThreadExecutor {
                Thread(it, "tap_license")
            }.asCoroutineDispatcher()
        )
    }

}
