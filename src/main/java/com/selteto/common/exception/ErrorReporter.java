package com.selteto.common.exception;

import com.selteto.common.SDKLog;
import com.selteto.errorreport.ErrorReportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a caught exception and hands it to the error reports, with the module and the place where
 * it was caught.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void reportException(String module, String where, Exception e) {
        SDKLog.e(TAG, module + " " + where + ": " + e);
        Map<String, String> extra = new HashMap<>();
        extra.put("module", module);
        extra.put("where", where);
        ErrorReportManager.INSTANCE.reportError(e, extra);
    }
}
