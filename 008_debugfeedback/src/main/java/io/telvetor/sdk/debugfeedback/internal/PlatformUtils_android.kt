/*
 * Android helpers for the shared sender, which calls currentTimeMillis and buildDeviceContext
 * while encoding a report body and logWarning when a send is skipped or a part fails; logging goes
 * through android.util.Log.
 */
package io.telvetor.sdk.debugfeedback.internal

import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal fun generateTaskId(): String {
    val timestamp = System.currentTimeMillis()
    // Keeps only the first six characters of a random UUID, so ids look like "fb-<millis>-" plus
    // six hex digits.
    val shortUuid = UUID.randomUUID().toString().take(6)
    return "fb-$timestamp-$shortUuid"
}

internal fun currentTimeMillis(): Long = System.currentTimeMillis()

internal fun buildDeviceContext(): JsonObject = buildJsonObject {
    put("manufacturer", JsonPrimitive(Build.MANUFACTURER))
    put("model", JsonPrimitive(Build.MODEL))
    put("os_version", JsonPrimitive(Build.VERSION.RELEASE))
    // Stored as a JSON number, unlike the other fields, which are strings.
    put("sdk", JsonPrimitive(Build.VERSION.SDK_INT))
    put("platform", JsonPrimitive("android"))
}

internal fun logWarning(tag: String, message: String) {
    Log.w(tag, message)
}

internal fun logError(tag: String, message: String, throwable: Throwable?) {
    if (throwable != null) {
        Log.e(tag, message, throwable)
    } else {
        Log.e(tag, message)
    }
}
