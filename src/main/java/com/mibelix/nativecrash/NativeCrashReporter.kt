/*
 * Collects a crash from an earlier run and reports it once, after privacy consent is stored. The
 * native library receives the marker file's path. On a later start, any key=value lines found in
 * that file are read back as a previous crash. They are merged with device and process details,
 * filtered through per-day and per-fingerprint rate limits, and passed to a callback. init keeps
 * the config and continues only if consent is already saved; onPrivacyAgreed saves consent and
 * then takes the same path. Rate-limit counters share the SharedPreferences file that holds the
 * consent flag.
 */
package com.mibelix.nativecrash

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A process-wide singleton: volatile fields plus synchronized blocks on this object coordinate
 * callers on different threads.
 */
object NativeCrashReporter {

    private const val TAG = "NativeCrashReporter"
    private const val NATIVE_LIBRARY_NAME = "light_crash_reporter"
    private const val PREFS_NAME = "light_crash_reporter"
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"
    private const val MARKER_FILE_NAME = "light_crash_reporter_marker.txt"
    /**
     * Prefixes every rate-limit key, so changing it makes all earlier counters unread and limits
     * start again from zero.
     */
    private const val LIMIT_VERSION = 1

    /**
     * installed is whatever nativeInstall returned; error is set only when loading the library or
     * calling nativeInstall threw.
     */
    private data class InstallResult(
        val installed: Boolean,
        val error: String?,
    )

    private data class MarkerReadResult(
        val crash: Map<String, String>,
        val error: String?,
    )

    /**
     * allowed is true only when the counters were incremented; shouldCallback lets a suppressed or
     * crash-free result still reach the callback when the policy asks for it.
     */
    private data class ReportDecision(
        val allowed: Boolean,
        val reason: String,
        val shouldCallback: Boolean,
        val fingerprint: String?,
    )

    /**
     * A negative daily limit turns that check off, while zero suppresses every crash; an interval
     * of zero or less turns off the interval check.
     */
    class ReportPolicy(
        val callbackWhenNoCrash: Boolean = false,
        val callbackWhenSuppressed: Boolean = false,
        val maxReportsPerDay: Int = 30,
        val maxReportsPerFingerprintPerDay: Int = 10,
        val minIntervalPerFingerprintMillis: Long = TimeUnit.MINUTES.toMillis(10),
        val logEnabled: Boolean = false,
    ) {
        companion object {
            @JvmField
            val DEFAULT = ReportPolicy()
        }
    }

    private data class InitConfig(
        val context: Context,
        val policy: ReportPolicy,
        val callback: InitCallback,
    )

    interface InitCallback {
        fun onResult(result: Map<String, String>)
    }

    /**
     * Cached for the life of the process; volatile lets the unlocked first read in installOnce see
     * a value published inside the lock.
     */
    @Volatile
    private var installResult: InstallResult? = null

    /**
     * Set under the lock and never reset, so only the first initInternal call in a process does
     * any work.
     */
    @Volatile
    private var initStarted = false

    /**
     * The most recent config passed to init; onPrivacyAgreed returns false until init has run at
     * least once.
     */
    @Volatile
    private var initConfig: InitConfig? = null

    @JvmStatic
    fun init(context: Context, callback: InitCallback) {
        init(context, ReportPolicy.DEFAULT, callback)
    }

    @JvmStatic
    fun init(context: Context, policy: ReportPolicy, callback: InitCallback) {
        val config = InitConfig(context = context.applicationContext, policy = policy, callback = callback)
        initConfig = config
        // Without consent nothing is loaded or read, but the config stays stored so
        // onPrivacyAgreed can finish the work later.
        if (!isPrivacyAgreed(config.context)) {
            debugLog(policy, "init skipped: privacy is not agreed")
            return
        }
        initInternal(config, "init")
    }

    @JvmStatic
    fun onPrivacyAgreed(): Boolean {
        val config = initConfig ?: return false
        // commit writes synchronously and reports success; if the flag cannot be saved,
        // initialization does not run.
        if (!privacyPrefs(config.context).edit().putBoolean(KEY_PRIVACY_AGREED, true).commit()) {
            debugLog(config.policy, "onPrivacyAgreed failed: save privacy flag failed")
            return false
        }
        debugLog(config.policy, "onPrivacyAgreed success: privacy flag saved")
        initInternal(config, "onPrivacyAgreed")
        return true
    }

    private fun initInternal(config: InitConfig, source: String) {
        // Only the check-and-set is locked; a second caller returns at once even while the first
        // is still working below.
        synchronized(this) {
            if (initStarted) {
                debugLog(config.policy, "$source skipped: already initialized")
                return
            }
            initStarted = true
        }

        val context = config.context
        val policy = config.policy
        val callback = config.callback
        val markerFile = File(context.filesDir, MARKER_FILE_NAME)
        // The marker is read before nativeInstall receives the same path, so the contents left by
        // the earlier run are captured first.
        val markerResult = readMarker(markerFile)
        val previousCrash = markerResult.crash
        val install = installOnce(markerFile)
        val processName = currentProcessName(context)

        val result = LinkedHashMap<String, String>()
        // The marker is deleted only when at least one line parsed, and before the rate-limit
        // check, so a suppressed crash is still consumed; an unreadable marker stays on disk.
        if (previousCrash.isEmpty()) {
            result["has_crash"] = "false"
        } else {
            result["has_crash"] = "true"
            result.putAll(previousCrash)
            markerFile.delete()
        }
        result["native_installed"] = install.installed.toString()
        result["report_mode"] = "next_launch"
        // Seconds since the epoch, not milliseconds.
        result["recover_time"] = (System.currentTimeMillis() / 1000).toString()
        result["package_name"] = context.packageName
        result["process_name"] = processName
        // Blank parts are dropped, so a missing manufacturer leaves no leading space.
        result["device_model"] = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        result["android_sdk"] = Build.VERSION.SDK_INT.toString()
        if (install.error != null) {
            result["native_install_error"] = install.error
        }
        if (markerResult.error != null) {
            result["marker_read_error"] = markerResult.error
        }

        val decision = evaluateReportLimit(context, previousCrash, processName, policy)
        result["report_allowed"] = decision.allowed.toString()
        result["report_limit_reason"] = decision.reason
        if (decision.fingerprint != null) {
            result["report_fingerprint"] = decision.fingerprint
        }
        // The callback runs synchronously on the thread that called init or onPrivacyAgreed.
        if (decision.allowed || decision.shouldCallback) {
            callback.onResult(result)
        }
        debugLog(
            policy,
            "$source finished: native_installed=${install.installed}, " +
                "has_crash=${previousCrash.isNotEmpty()}, " +
                "report_allowed=${decision.allowed}, reason=${decision.reason}",
        )
    }

    private fun installOnce(markerFile: File): InstallResult {
        // Double-checked locking, so loadLibrary runs at most once; a failure is cached too and is
        // not retried in this process.
        installResult?.let { return it }
        synchronized(this) {
            installResult?.let { return it }
            val result = try {
                System.loadLibrary(NATIVE_LIBRARY_NAME)
                InstallResult(nativeInstall(markerFile.absolutePath), null)
            } catch (throwable: Throwable) {
                InstallResult(
                    installed = false,
                    error = "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                )
            }
            installResult = result
            return result
        }
    }

    /**
     * A missing file means no crash and no error.
     */
    private fun readMarker(markerFile: File): MarkerReadResult {
        if (!markerFile.exists()) {
            return MarkerReadResult(emptyMap(), null)
        }
        return try {
            val map = LinkedHashMap<String, String>()
            markerFile.forEachLine { line ->
                val sep = line.indexOf('=')
                // Skips lines with no '=' (sep is -1), an empty key ("=b", sep 0) or an empty
                // value ("a=", sep 1 equals length 2 minus 1); "k=v" passes with sep 1 < 2. A
                // repeated key keeps its last value.
                if (sep <= 0 || sep >= line.length - 1) {
                    return@forEachLine
                }
                val key = line.substring(0, sep).trim()
                val value = line.substring(sep + 1).trim()
                // A key made only of spaces, such as " =v", passes the check above but is empty
                // after trimming.
                if (key.isNotEmpty()) {
                    map[key] = value
                }
            }
            MarkerReadResult(map, null)
        } catch (throwable: Throwable) {
            MarkerReadResult(
                crash = emptyMap(),
                error = "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
            )
        }
    }

    private fun isPrivacyAgreed(context: Context): Boolean {
        return privacyPrefs(context).getBoolean(KEY_PRIVACY_AGREED, false)
    }

    private fun privacyPrefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun debugLog(policy: ReportPolicy, message: String) {
        if (policy.logEnabled) {
            Log.d(TAG, message)
        }
    }

    private fun currentProcessName(context: Context): String {
        // Application.getProcessName needs API 28 or later.
        return Application.getProcessName()!!
    }

    private fun evaluateReportLimit(
        context: Context,
        crash: Map<String, String>,
        processName: String,
        policy: ReportPolicy,
    ): ReportDecision {
        if (crash.isEmpty()) {
            return ReportDecision(
                allowed = false,
                reason = "no_crash",
                shouldCallback = policy.callbackWhenNoCrash,
                fingerprint = null,
            )
        }

        val now = System.currentTimeMillis()
        // Whole days since the epoch, so daily counts roll over at UTC midnight, not local
        // midnight.
        val day = now / TimeUnit.DAYS.toMillis(1)
        val fp = crashFingerprint(crash, processName)
        val prefs = privacyPrefs(context)

        val totalCountKey = "v${LIMIT_VERSION}_day_${day}_total"
        val fpDayCountKey = "v${LIMIT_VERSION}_day_${day}_fp_${fp}_count"
        // This key has no day part, so the interval check carries across midnight.
        val fpLastTimeKey = "v${LIMIT_VERSION}_fp_${fp}_last"

        val todayTotal = prefs.getInt(totalCountKey, 0)
        // The checks run in order: total per day, then fingerprint per day, then interval. The
        // first one that fails sets the reason, and suppressed attempts do not raise any counter.
        if (policy.maxReportsPerDay >= 0 && todayTotal >= policy.maxReportsPerDay) {
            return ReportDecision(
                allowed = false,
                reason = "daily_limit",
                shouldCallback = policy.callbackWhenSuppressed,
                fingerprint = fp,
            )
        }

        val fpTodayCount = prefs.getInt(fpDayCountKey, 0)
        if (policy.maxReportsPerFingerprintPerDay >= 0 && fpTodayCount >= policy.maxReportsPerFingerprintPerDay) {
            return ReportDecision(
                allowed = false,
                reason = "fingerprint_daily_limit",
                shouldCallback = policy.callbackWhenSuppressed,
                fingerprint = fp,
            )
        }

        val previousFpTime = prefs.getLong(fpLastTimeKey, 0L)
        // A stored time of 0 means the fingerprint was never allowed. With interval 600000, last
        // 1000000 and now 1500000, the gap 500000 is below 600000, so the crash is suppressed.
        if (
            policy.minIntervalPerFingerprintMillis > 0L &&
            previousFpTime > 0L &&
            now - previousFpTime < policy.minIntervalPerFingerprintMillis
        ) {
            return ReportDecision(
                allowed = false,
                reason = "fingerprint_interval_limit",
                shouldCallback = policy.callbackWhenSuppressed,
                fingerprint = fp,
            )
        }

        // apply saves asynchronously; counters move only on an allowed report, and initInternal
        // runs once per process, so each launch counts at most once.
        prefs.edit()
            .putInt(totalCountKey, todayTotal + 1)
            .putInt(fpDayCountKey, fpTodayCount + 1)
            .putLong(fpLastTimeKey, now)
            .apply()
        return ReportDecision(
            allowed = true,
            reason = "allowed",
            shouldCallback = true,
            fingerprint = fp,
        )
    }

    private fun crashFingerprint(crash: Map<String, String>, processName: String): String {
        // A missing field becomes empty, giving for example "|SIGSEGV||main" for a crash with no
        // crash_type or si_code; the same crash in another process gets a different fingerprint.
        val raw = listOf(
            crash["crash_type"].orEmpty(),
            crash["signal_name"].orEmpty(),
            crash["si_code"].orEmpty(),
            processName,
        ).joinToString(separator = "|")
        // An unsigned hex form keeps a minus sign out of the preference keys; different crashes
        // can share a hash and so share their limits.
        return Integer.toUnsignedString(raw.hashCode(), 16)
    }

    /**
     * Implemented in the loaded native library; it receives the marker's absolute path and returns
     * whether installation succeeded.
     */
    private external fun nativeInstall(markerPath: String): Boolean
}
