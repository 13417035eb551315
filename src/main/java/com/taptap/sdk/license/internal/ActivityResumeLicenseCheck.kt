/*
 * On resume, re-runs the license check on the CN or global IAB service, chosen by
 * isCheckingCNLicense, only if that service is installed, and passes the result unchanged to
 * checkLicenseCallback.
 */
package com.taptap.sdk.license.internal

internal fun TapLicenseFragment.checkLicenseOnResume() {
    (if (isCheckingCNLicense) cnIabService else globalIabService).takeIf { it.hasInstalled }
        ?.let {
            checkLicenseInternal(it, true, object : LicenseCallback {
                override fun onLicenseResult(
                    result: LicenseResult,
                    errInfo: String?,
                    throwable: Throwable?,
                    isCache: Boolean
                ) {
                    checkLicenseCallback.onLicenseResult(
                        result,
                        errInfo,
                        throwable,
                        isCache
                    )
                }
            })
        }
    // Runs whether or not a check was started, including when the chosen service is not installed.
    isCheckingLicense = false
}
