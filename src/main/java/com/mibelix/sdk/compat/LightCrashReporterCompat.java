/*
 * Calls a native crash reporter class only through reflection, so this code compiles and runs
 * whether or not that class is present. init looks up the reporter and its nested callback
 * interface by name, wraps the caller's CrashResultCallback in a dynamic proxy of that interface,
 * and invokes the static init. onPrivacyAgreed invokes the reporter's static method of that name.
 * Neither method throws: each returns false on failure and stores a readable message in a shared
 * volatile field that getLastError returns.
 */
package com.mibelix.sdk.compat;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public final class LightCrashReporterCompat {
    public interface CrashResultCallback {
        void onResult(Map<?, ?> result);
    }

    private static final String REPORTER_CLASS_NAME = "com.mibelix.nativecrash.NativeCrashReporter";
    private static final String CALLBACK_CLASS_NAME = REPORTER_CLASS_NAME + "$InitCallback";
    private static final String CALLBACK_METHOD_NAME = "onResult";

    /**
     * Volatile so that a message written on one thread is visible to getLastError on another. It
     * holds an empty string before any call and after a successful one.
     */
    private static volatile String sLastError = "";

    private LightCrashReporterCompat() {
    }

    public static boolean init(Context context, CrashResultCallback resultCallback) {
        if (context == null) {
            sLastError = "IllegalArgumentException: context is null";
            return false;
        }
        if (resultCallback == null) {
            sLastError = "IllegalArgumentException: resultCallback is null";
            return false;
        }

        try {
            Class<?> reporterClass = loadReporterClass();
            Class<?> callbackClass = Class.forName(CALLBACK_CLASS_NAME);
            // getMethod finds only public methods with exactly these parameter types. It is
            // invoked with a null receiver, so it must also be static.
            Method initMethod = reporterClass.getMethod("init", Context.class, callbackClass);
            initMethod.invoke(null, context, createCallback(callbackClass, resultCallback));
            sLastError = "";
            return true;
        } catch (Throwable ex) {
            sLastError = errorMessage(ex);
            return false;
        }
    }

    public static boolean onPrivacyAgreed() {
        try {
            Class<?> reporterClass = loadReporterClass();
            Method privacyMethod = reporterClass.getMethod("onPrivacyAgreed");
            Object result = privacyMethod.invoke(null);
            // A void method yields null, which counts as success, and so does Boolean.TRUE; only a
            // returned Boolean.FALSE makes this false.
            boolean success = !(result instanceof Boolean) || ((Boolean) result).booleanValue();
            sLastError = success ? "" : "NativeCrashReporter.onPrivacyAgreed returned false";
            return success;
        } catch (Throwable ex) {
            sLastError = errorMessage(ex);
            return false;
        }
    }

    public static String getLastError() {
        return sLastError;
    }

    private static Class<?> loadReporterClass() throws ClassNotFoundException {
        return Class.forName(REPORTER_CLASS_NAME);
    }

    private static Object createCallback(Class<?> callbackClass, CrashResultCallback resultCallback) {
        return Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[]{callbackClass},
                (proxy, method, args) -> {
                    // equals, hashCode and toString are also routed through the proxy, so they are
                    // answered here without reaching the caller's callback.
                    if (method.getDeclaringClass() == Object.class) {
                        return handleObjectMethod(proxy, method, args);
                    }
                    if (isCrashResultCallback(method, args)) {
                        resultCallback.onResult((Map<?, ?>) args[0]);
                    }
                    return null;
                }
        );
    }

    private static Object handleObjectMethod(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        if ("toString".equals(methodName)) {
            return "LightCrashReporterCallback";
        }
        if ("hashCode".equals(methodName)) {
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(methodName)) {
            // Compares by identity, so a proxy equals only itself.
            return args != null && args.length > 0 && proxy == args[0];
        }
        return null;
    }

    private static boolean isCrashResultCallback(Method method, Object[] args) {
        return CALLBACK_METHOD_NAME.equals(method.getName())
                && args != null
                && args.length > 0
                && args[0] instanceof Map;
    }

    private static String errorMessage(Throwable throwable) {
        Throwable target = throwable;
        // Reflection wraps any exception thrown inside the invoked method in
        // InvocationTargetException; unwrapping it reports the real cause. For example, an
        // IllegalStateException("not ready") thrown by init becomes "IllegalStateException: not
        // ready".
        if (target instanceof InvocationTargetException
                && ((InvocationTargetException) target).getTargetException() != null) {
            target = ((InvocationTargetException) target).getTargetException();
        }

        String message = target.getMessage();
        return target.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
