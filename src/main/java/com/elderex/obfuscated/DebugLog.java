/*
 * Writes Android log messages only when their level is at or above a fixed minimum.
 */
package com.elderex.obfuscated;

import android.util.Log;

/**
 * Logging filtered by a minimum log level.
 */
public final class DebugLog {
    private static int logLevel = Log.INFO;

    public static int logError(String tag, String message) {
        // Returns 0 without logging when ERROR is below logLevel; otherwise returns Log's result.
        return Log.ERROR < logLevel?0: Log.e(tag, message);
    }

    public static int logInfo(String tag, String message) {
        return Log.INFO < logLevel?0: Log.i(tag, message);
    }
}
