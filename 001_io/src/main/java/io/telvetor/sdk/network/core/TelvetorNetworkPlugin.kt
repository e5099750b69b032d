package io.telvetor.sdk.network.core

import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.core.TelvetorEncoder
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.core.TelvetorOutbox
import io.telvetor.sdk.network.core.model.BadQualityConfig
import io.telvetor.sdk.network.core.model.MockNetworkResponse
import io.telvetor.sdk.network.core.model.TelvetorNetworkCallRequest
import io.telvetor.sdk.network.core.model.TelvetorNetworkCallResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Sends each logged HTTP/gRPC call to the desktop (methods `request` and `response`) and keeps
 * the recent calls for reports. The desktop sets [mocks] (`setMocks`, a JSON array) and
 * [badQualityConfig] (`setBadQuality`, a JSON object).
 */
class TelvetorNetworkPlugin internal constructor(
    private val sender: TelvetorMessageSender,
    config: TelvetorNetworkConfig,
) : TelvetorPlugin {
    override val key: String = "network"

    private val maxCalls = config.maxCalls
    private val calls = ArrayDeque<NetworkCall>()

    /** A call's `response` never overtakes its `request`. */
    private val outbox = TelvetorOutbox(sender, key)

    val captureImageBytes: Boolean = config.captureImageBytes
    val maxImageBytesSize: Long = config.maxImageBytesSize

    /** The desktop's mock responses; the first that matches a call answers it. */
    @Volatile
    var mocks: List<MockNetworkResponse> = emptyList()
        private set

    /** The desktop's simulated bad network; the default simulates nothing. */
    @Volatile
    var badQualityConfig: BadQualityConfig = BadQualityConfig()
        private set

    fun logRequest(data: TelvetorNetworkCallRequest) {
        synchronized(calls) {
            calls.addLast(NetworkCall(data))
            while (calls.size > maxCalls) calls.removeFirst()
        }
        outbox.send("request", TelvetorEncoder.json.encodeToString(TelvetorNetworkCallRequest.serializer(), data))
    }

    fun logResponse(data: TelvetorNetworkCallResponse) {
        synchronized(calls) {
            val index = calls.indexOfLast { it.request.id == data.callId }
            if (index >= 0) calls[index] = calls[index].copy(response = data)
        }
        outbox.send("response", TelvetorEncoder.json.encodeToString(TelvetorNetworkCallResponse.serializer(), data))
    }

    /** The kept calls as a JSON array, oldest first, each `{request, response}`. */
    fun snapshot(): String = TelvetorEncoder.json.encodeToString(
        ListSerializer(NetworkCall.serializer()),
        synchronized(calls) { calls.toList() },
    )

    override suspend fun onConnectedToServer() {}

    override suspend fun onMessageReceived(method: String, body: String) {
        when (method) {
            "setMocks" -> mocks = TelvetorEncoder.json.decodeFromString(ListSerializer(MockNetworkResponse.serializer()), body)
            "setBadQuality" -> badQualityConfig = TelvetorEncoder.json.decodeFromString(BadQualityConfig.serializer(), body)
        }
    }

    @Serializable
    internal data class NetworkCall(
        val request: TelvetorNetworkCallRequest,
        val response: TelvetorNetworkCallResponse? = null,
    )
}
