/*
 * Sends error messages to Android's error log under a fixed tag.
 */
package com.talsanix.best.core.logging;

import android.util.Log;

public class AppLog {
    // Discards the message.
    public static final void logMessage(String message) {
    }

    public static final void logError(String message) {
        Log.e("flutter", message);
    }
}
