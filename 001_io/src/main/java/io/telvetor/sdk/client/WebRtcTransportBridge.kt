package io.telvetor.sdk.client

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

/** What the core client needs from the transport that reaches the desktop. */
interface WebRtcTransportBridge {
    val isConnected: Boolean
    val incomingMessages: Flow<String>
    fun connect(relayHost: String, roomCode: String, token: String?)
    fun send(message: String): Boolean
    fun sendBinary(bytes: ByteArray): Boolean
    fun sendRelayText(text: String): Boolean
    fun sendRelayBinary(bytes: ByteArray): Boolean
    fun disconnect()

    /** True once connected; false when [timeoutMs] passes first. */
    suspend fun awaitConnected(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { while (!isConnected) delay(100) } != null
}
