/*
 * Holds one shared-preference read result (request id, preference name, rows) and turns it into a
 * JSON string with the shared encoder.
 */
package io.telvetor.sdk.plugins.sharedprefs.model.fromdevice

import io.telvetor.sdk.core.TelvetorEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Lets encodeToString(this) in toJson find a generated serializer; PreferenceRowDataModel must be
 * serializable as well.
 */
@Serializable
internal data class SharedPreferenceValueResultDataModel(
    val requestId: String,
    val sharedPreferenceName: String,
    val rows: List<PreferenceRowDataModel>
) {
    fun toJson(): String {
        // Output format follows the TelvetorEncoder.json configuration.
        return TelvetorEncoder.json.encodeToString(this)
    }
}
