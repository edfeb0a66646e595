package com.fensabex.browser.util;

import android.util.Log;

/**
 * Logs uncaught exceptions with their stack traces.
 */
public final class CrashLogger {
    private static final String TAG = CrashLogger.class.getSimpleName();

    private CrashLogger() {
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, "Uncaught exception", throwable);
    }
}
