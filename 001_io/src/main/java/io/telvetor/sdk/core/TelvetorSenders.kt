package io.telvetor.sdk.core

import io.telvetor.sdk.TelvetorFile
import io.telvetor.sdk.model.TelvetorFileInfo
import kotlinx.serialization.json.Json

interface TelvetorMessageSender {
    /** Hands `{plugin, method, body}` to the transport; throws when it could not. */
    suspend fun send(plugin: String, method: String, body: String)
}

interface TelvetorFileSender {
    /** Hands the file's bytes to the transport; throws when it could not. */
    suspend fun send(file: TelvetorFile, info: TelvetorFileInfo)
}

object TelvetorEncoder {
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
