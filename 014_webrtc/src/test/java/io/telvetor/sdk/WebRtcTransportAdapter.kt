package io.telvetor.sdk

// Test copy of 003_sdk's WebRtcTransportAdapter (003 does not compile yet), kept identical.
import io.telvetor.sdk.client.WebRtcTransportBridge
import io.telvetor.sdk.transport.webrtc.TransportState
import io.telvetor.sdk.transport.webrtc.WebRtcTransport
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Thin adapter from the concrete [WebRtcTransport] into the [WebRtcTransportBridge]
 * interface.
 */
class WebRtcTransportAdapter(
    private val transport: WebRtcTransport,
) : WebRtcTransportBridge {
    /**
     * Only CONNECTED counts; every other state reads as not connected.
     */
    override val isConnected: Boolean
        get() = transport.state.value == TransportState.CONNECTED
    override val incomingMessages: Flow<String> get() = transport.incomingMessages
    override fun connect(relayHost: String, roomCode: String, token: String?) = transport.connect(relayHost, roomCode, token)
    override fun send(message: String): Boolean = transport.send(message)
    override fun sendBinary(bytes: ByteArray): Boolean = transport.sendBinary(bytes)
    override fun sendRelayText(text: String): Boolean = transport.sendRelayText(text)
    override fun sendRelayBinary(bytes: ByteArray): Boolean = transport.sendRelayBinary(bytes)
    override fun disconnect() = transport.disconnect()

    /**
     * Returns true once the transport reaches CONNECTED, and false on FAILED or when timeoutMs
     * elapses first.
     */
    override suspend fun awaitConnected(timeoutMs: Long): Boolean {
        if (transport.state.value == TransportState.CONNECTED) return true
        if (transport.state.value == TransportState.FAILED) return false

        // On timeout withTimeoutOrNull yields null, which becomes false.
        return withTimeoutOrNull(timeoutMs) {
            // Suspends until CONNECTED or FAILED is seen; all other states are skipped.
            transport.state.first { it == TransportState.CONNECTED || it == TransportState.FAILED }
            transport.state.value == TransportState.CONNECTED
        } ?: false
    }
}
