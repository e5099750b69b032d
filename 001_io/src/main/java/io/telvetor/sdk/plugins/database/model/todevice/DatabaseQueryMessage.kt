/*
 * Holds a serializable database query with its request id and target database, decoded from JSON
 * by fromJson.
 */
package io.telvetor.sdk.plugins.database.model.todevice

import io.telvetor.sdk.TelvetorLogger
import io.telvetor.sdk.core.TelvetorEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class DatabaseQueryMessage(
    val query: String,
    val requestId: String,
    val database: String,
) {
    companion object {
        fun fromJson(message: String): DatabaseQueryMessage? {
            // Malformed JSON or any missing field throws, which is logged and returned as null.
            return try {
                TelvetorEncoder.json.decodeFromString(message)
            } catch (t: Throwable) {
                TelvetorLogger.logError("parsing issue", t)
                null
            }
        }
    }
}
