/*
 * Gives a game static calls that start crash and performance reporting and forward errors, scene
 * marks, user id and device identity to the native core through NativeBridge. initialize resolves
 * a Context, starts the native core, chains an uncaught-exception handler, starts a SystemWatcher
 * and the Routine, and registers the Routine for activity status changes. All state is static and
 * shared. Error, fatal and scene calls return silently until initialize has succeeded, while
 * setIl2cpp, setUserId and publishIdentity call through at any time.
 */
package com.sysavio.gem.gamepulse;

import android.app.Activity;
import android.content.Context;

import com.sysavio.gem.gamepulse.bridge.NativeBridge;
import com.sysavio.gem.gamepulse.core.MetadataInfo;
import com.sysavio.gem.gamepulse.core.Routine;
import com.sysavio.gem.gamepulse.core.SystemWatcher;
import com.sysavio.gem.gamepulse.interfaces.ActivityStatusChangedInterface;
import com.sysavio.gem.gamepulse.utils.ActivityLifecycleManager;
import com.sysavio.gem.gamepulse.utils.Logger;
import com.sysavio.gem.gamepulse.utils.RefInvoke;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Public Android entry point. Forwards to the native core through {@link NativeBridge}.
 */
public class GamePulse {

    /**
     * Filled by initializeContext and kept afterwards, so a later initialize call reuses the
     * context already found.
     */
    private static Context sContext;
    /**
     * The three GPU strings stay empty until initialize stores the caller's values, so
     * publishIdentity sends empty GPU fields if it runs first.
     */
    private static String sGpuVendor = "";
    private static String sGpuName = "";
    private static String sGpuVersion = "";
    /**
     * Set only after every initialize step finishes, so a call that returns -1 for lack of a
     * context leaves it false and initialize may be tried again.
     */
    private static boolean sInitialized;
    /**
     * Created lazily and then kept; the scene methods dereference it without a null check and rely
     * on the sInitialized guard instead.
     */
    private static Routine sRoutine;

    /**
     * Initializes the SDK.
     * @return 0 on success; -1 if already initialized or no context could be resolved.
     */
    public static int initialize(
            String gameId,
            String gameKey,
            String gameSecret,
            String endpointFile,
            String gpuVendor,
            String gpuName,
            String gpuVersion) {
        if (sInitialized) {
            return -1;
        }
        initializeContext();
        if (sContext == null) {
            return -1;
        }
        // The native core is set up before the crash handler is installed, so the handler never
        // forwards a report to an uninitialized core.
        initializeNative(gameId, gameKey, gameSecret, endpointFile, gpuVendor, gpuName, gpuVersion);
        installUncaughtHandler();
        SystemWatcher systemWatcher = new SystemWatcher(sContext);
        systemWatcher.start();
        if (sRoutine == null) {
            sRoutine = new Routine(sContext);
        }
        List<ActivityStatusChangedInterface> callbacks = new ArrayList<>();
        callbacks.add(sRoutine);
        // The registration list holds only the Routine, which then receives activity status
        // changes.
        ActivityLifecycleManager.registerActivityStatusChangedInterface(sContext, callbacks);
        sRoutine.start();
        sInitialized = true;
        return 0;
    }

    /** Marks the IL2CPP backend for Unity. */
    public static void setIl2cpp(boolean isIl2cpp) {
        // The native side takes an int flag: true becomes 1 and false becomes 0.
        NativeBridge.set_il2cpp(isIl2cpp ? 1 : 0);
    }

    /**
     * Like enqueueError, a null reason or stack is sent as an empty string, while level and
     * exceptionName pass through unchanged.
     */
    public static void reportError(String level, String exceptionName, String reason, String stack) {
        if (!sInitialized) {
            return;
        }
        NativeBridge.report_error(
                level,
                exceptionName,
                reason != null ? reason : "",
                stack != null ? stack : "");
    }

    /** Queues an error with the native core. */
    public static void enqueueError(String level, String exceptionName, String reason, String stack) {
        if (!sInitialized) {
            return;
        }
        NativeBridge.enqueue_error(
                level,
                exceptionName,
                reason != null ? reason : "",
                stack != null ? stack : "");
    }

    /** Notes a fatal error in the managed layer. */
    public static void noteManagedFatal() {
        if (!sInitialized) {
            return;
        }
        NativeBridge.note_managed_fatal();
    }

    /** Marks the start of loading a scene. */
    public static void markLoadlevel(String sceneName) {
        if (!sInitialized) {
            return;
        }
        Logger.i("markLoadlevel "+ sceneName);
        // The Routine's scene tracking starts before the native mark; markLevelFin keeps the same
        // order when it stops the scene.
        sRoutine.startScene();
        NativeBridge.mark_loadlevel(sceneName);
    }

    public static void markLevelFin() {
        if (!sInitialized) {
            return;
        }
        Logger.i("markLevelFin");
        sRoutine.stopScene();
        NativeBridge.mark_level_fin();
    }

    /**
     * Sets the custom user id; null is passed on as an empty string.
     */
    public static void setUserId(String userId) {
        // This call has no initialization check and can run before initialize.
        NativeBridge.set_user_id(userId != null ? userId : "");
    }

    private static void installUncaughtHandler() {
        // The handler that was active before is captured, so every crash still reaches it after
        // the report.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(previous));
    }

    private static final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;
        /**
         * This per-thread flag detects re-entry: a nested uncaughtException call on the same
         * thread during a report skips reporting and only chains, which prevents recursion.
         */
        private final ThreadLocal<Boolean> reporting = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return Boolean.FALSE;
            }
        };

        private UncaughtHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if (Boolean.TRUE.equals(reporting.get())) {
                chain(thread, throwable);
                return;
            }
            reporting.set(Boolean.TRUE);
            try {
                // For example, an OutOfMemoryError gives level "oom" and name "JavaOOM", while an
                // IllegalStateException gives "crash" and "IllegalStateException".
                String level = throwable instanceof OutOfMemoryError ? "oom" : "crash";
                String exceptionName = throwable instanceof OutOfMemoryError
                        ? "JavaOOM"
                        : throwable.getClass().getSimpleName();
                String reason = throwable.getMessage() != null ? throwable.getMessage() : "";
                StringWriter stringWriter = new StringWriter();
                // printStackTrace writes the full trace, including causes, into the buffer as one
                // string.
                throwable.printStackTrace(new PrintWriter(stringWriter));
                NativeBridge.report_error(level, exceptionName, reason, stringWriter.toString());
            } finally {
                // The flag is cleared even when the native report throws, so later crashes on this
                // thread are still reported.
                reporting.set(Boolean.FALSE);
            }
            // Chaining comes after the report because the previous handler may end the process.
            chain(thread, throwable);
        }

        private void chain(Thread thread, Throwable throwable) {
            // When no handler was installed before, the throwable is reported and nothing else
            // happens.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    /** Publishes app and device metadata to the native core. */
    public static void publishIdentity(Context context) {
        // The version code is converted to a string for the native call.
        NativeBridge.set_metadata_info(
                MetadataInfo.getPackageName(context),
                String.valueOf(MetadataInfo.getAppVersionCode(context)),
                MetadataInfo.getAppVersionName(context),
                MetadataInfo.getOsVersion());
        NativeBridge.set_device_info(
                MetadataInfo.getDeviceFields(context, sGpuVendor, sGpuName, sGpuVersion));
    }

    private static void initializeNative(
            String gameId,
            String gameKey,
            String gameSecret,
            String endpointFile,
            String gpuVendor,
            String gpuName,
            String gpuVersion) {
        sGpuVendor = gpuVendor;
        sGpuName = gpuName;
        sGpuVersion = gpuVersion;
        NativeBridge.init(gameId, gameKey, gameSecret, endpointFile);
    }

    private static void initializeContext() {
        // The application object is tried first, and the current activity from the UnityPlayer
        // class is used only if that yields nothing.
        if (sContext == null) {
            sContext = getUnityAppContext();
        }
        if (sContext == null) {
            sContext = getUnityCurrentActivity();
        }
    }

    private static synchronized Context getUnityAppContext() {
        if (sContext == null) {
            try {
                // Calls the static ActivityThread.currentActivityThread() by reflection and reads
                // its mInitialApplication field; any exception is logged and leaves the result
                // null.
                Object app = RefInvoke.getFieldObject(
                        "android.app.ActivityThread",
                        RefInvoke.invokeStaticMethod(
                                "android.app.ActivityThread",
                                "currentActivityThread",
                                new Class[0],
                                new Object[0]),
                        "mInitialApplication");
                if (app == null) {
                    sContext = null;
                    return null;
                }
                sContext = (Context) app;
            } catch (Exception ex) {
                Logger.e("getUnityAppContext fail");
                sContext = null;
            }
        }
        return sContext;
    }

    private static synchronized Activity getUnityCurrentActivity() {
        try {
            Object currentActivity =
                    RefInvoke.getStaticFieldObject("com.unity3d.player.UnityPlayer", "currentActivity");
            // The instanceof test also fails for null, so a missing value or a non-Activity object
            // both give null.
            if (currentActivity == null || !(currentActivity instanceof Activity)) {
                return null;
            }
            return (Activity) currentActivity;
        } catch (Exception ex) {
            Logger.e("Failed to get the current activity from UnityPlayer ", ex);
            return null;
        }
    }
}
