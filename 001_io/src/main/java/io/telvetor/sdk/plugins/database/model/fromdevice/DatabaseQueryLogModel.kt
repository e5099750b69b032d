/*
 * Carries one logged SQL statement with its database name, bind arguments (possibly null) and
 * timestamp. fromJson and toJson share the generated serializer and encoder, so the model
 * round-trips through JSON.
 */
package io.telvetor.sdk.plugins.database.model.fromdevice

import io.telvetor.sdk.core.TelvetorEncoder
import kotlinx.serialization.Serializable

@Serializable
internal data class DatabaseQueryLogModel(
    val dbName: String,
    val sqlQuery: String,
    val bindArgs: List<String>?,
    val timestamp: Long
) {

    companion object {
        fun fromJson(json: String): DatabaseQueryLogModel {
            return TelvetorEncoder.json.decodeFromString(serializer(), json)
        }
    }

    fun toJson(): String {
        return TelvetorEncoder.json.encodeToString(serializer(), this)
    }
}
