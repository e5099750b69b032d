package io.telvetor.sdk.plugins.device.model.fromdevice

import io.telvetor.sdk.core.TelvetorEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
class RegisterDeviceDataModel(
    val serial: String,
) {
    /**
     * Uses the shared TelvetorEncoder.json settings rather than a default Json instance.
     */
    fun toJson() = TelvetorEncoder.json.encodeToString(this)
}
