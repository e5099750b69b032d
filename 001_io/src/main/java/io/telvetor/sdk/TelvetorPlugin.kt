package io.telvetor.sdk

import io.telvetor.sdk.core.TelvetorEncoder
import kotlinx.serialization.json.Json

/**
 * A plugin installed into the SDK. Messages from the desktop addressed to its [key] (or to the
 * pluginId of the factory that installed it) reach [onMessageReceived].
 */
interface TelvetorPlugin {
    val key: String
    suspend fun onConnectedToServer()
    suspend fun onMessageReceived(method: String, body: String)
}

/** Marker for the configuration object a [TelvetorPluginFactory] creates. */
interface TelvetorPluginConfig

/** How a plugin's bodies are encoded on the wire. */
class TelvetorEncoding(val json: Json = TelvetorEncoder.json)

interface TelvetorPluginFactory<C : TelvetorPluginConfig, P : TelvetorPlugin> {
    val name: String
    val pluginId: String
    fun createConfig(context: TelvetorContext): C
    fun install(pluginConfig: C, telvetorConfig: TelvetorConfig): P
    fun createEncoding(): TelvetorEncoding = TelvetorEncoding()
}
