/*
 * Writes informational and error lines to the Android log under one tag.
 */
package io.telvetor.sdk

import android.util.Log

object TelvetorLogger {
    private const val TAG = "Telvetor"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun logError(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }
}
