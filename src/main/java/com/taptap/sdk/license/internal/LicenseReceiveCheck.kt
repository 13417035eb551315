/*
 * Re-checks the license on the CN or global service, per isCheckingCNLicense, with a matching
 * callback bound to this fragment.
 */
package com.taptap.sdk.license.internal

internal fun TapLicenseFragment.checkLicenseOnReceive() {
    if (isCheckingCNLicense) {
        checkLicenseInternal(cnIabService, true, CnLicenseReceiveCallback(this))
    } else {
        checkLicenseInternal(globalIabService, true, GlobalLicenseReceiveCallback(this))
    }
}
