/*
 * Stand-in for the rest of the TapTap licence module (a store licence service, not rebuilt): the
 * headless fragment that the module attaches to the game's activity, the TapTap client services it
 * asks, and the callback types. The licence service it talks to always refuses.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.launch

enum class LicenseResult { LICENSE_OK, LICENSE_FAILED }

interface LicenseCallback {
    fun onLicenseResult(result: LicenseResult, errInfo: String?, throwable: Throwable?, isCache: Boolean)
}

/** A TapTap client's licence service, by the client's package. */
class IabService(private val context: Context, val packageName: String) {
    val hasInstalled: Boolean
        get() = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** Asks the client for the licence; the stand-in's service always refuses. */
    fun query(): LicenseResult = LicenseResult.LICENSE_FAILED
}

open class CnLicenseReceiveCallback(private val fragment: TapLicenseFragment) : LicenseCallback {
    override fun onLicenseResult(result: LicenseResult, errInfo: String?, throwable: Throwable?, isCache: Boolean) {
        fragment.checkLicenseCallback.onLicenseResult(result, errInfo, throwable, isCache)
    }
}

class GlobalLicenseReceiveCallback(fragment: TapLicenseFragment) : CnLicenseReceiveCallback(fragment)

class TapLicenseFragment : Fragment() {
    internal var isCheckingCNLicense = true
    internal var isCheckingLicense = false
    internal lateinit var cnIabService: IabService
    internal lateinit var globalIabService: IabService
    internal lateinit var checkLicenseCallback: LicenseCallback
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkLicenseOnReceive()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        cnIabService = IabService(context, CN_CLIENT)
        globalIabService = IabService(context, GLOBAL_CLIENT)
        context.registerReceiver(receiver, IntentFilter(ACTION_LICENSE_RECEIVED), Context.RECEIVER_EXPORTED)
    }

    override fun onDetach() {
        activity?.unregisterReceiver(receiver)
        super.onDetach()
    }

    /** The first check: asks the installed client (CN unless only the global one is there). */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCheckingCNLicense = cnIabService.hasInstalled || !globalIabService.hasInstalled
        checkLicenseInternal(if (isCheckingCNLicense) cnIabService else globalIabService, false,
            object : LicenseCallback {
                override fun onLicenseResult(result: LicenseResult, errInfo: String?, throwable: Throwable?, isCache: Boolean) {
                    // Refused: the player is sent to TapTap, and the game's return re-checks.
                    isCheckingLicense = result != LicenseResult.LICENSE_OK
                    checkLicenseCallback.onLicenseResult(result, errInfo, throwable, isCache)
                }
            })
    }

    override fun onResume() {
        super.onResume()
        if (isCheckingLicense) {
            checkLicenseOnResume()
        }
    }

    internal fun checkLicenseInternal(service: IabService, recheck: Boolean, callback: LicenseCallback) {
        LicenseScopeProvider().launch {
            val result = service.query()
            Log.i(TAG, "${if (recheck) "re-check" else "check"} with ${service.packageName}: $result")
            Handler(Looper.getMainLooper()).post {
                callback.onLicenseResult(result, "licence refused by ${service.packageName}", null, false)
            }
        }
    }

    companion object {
        const val TAG = "TapLicenseFragment"
        const val CN_CLIENT = "com.taptap"
        const val GLOBAL_CLIENT = "com.taptap.global"
        const val ACTION_LICENSE_RECEIVED = "com.taptap.sdk.license.RECEIVED"

        /** The game's licence check: attaches the fragment, which asks the client's service. */
        @JvmStatic
        fun check(activity: Activity, callback: LicenseCallback) {
            val fragment = TapLicenseFragment()
            fragment.checkLicenseCallback = callback
            activity.fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
        }
    }
}
