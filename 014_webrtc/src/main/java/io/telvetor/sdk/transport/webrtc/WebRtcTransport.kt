package io.telvetor.sdk.transport.webrtc

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The link to the desktop: joins room `roomCode` on the relay's WebSocket
 * (`ws://relayHost/ws?code=…` for a local relay, `wss://` otherwise, the token as a bearer header)
 * and carries text and binary frames on it. A peer-to-peer data channel needs a native WebRTC
 * stack, so every frame, [send] and [sendBinary] included, goes over the relay socket.
 *
 * The relay refuses an unknown room before the upgrade, which ends in [TransportState.FAILED];
 * the relay closing the room ends in [TransportState.CLOSED].
 */
class WebRtcTransport(
    private val httpClient: HttpClient = HttpClient(CIO) { install(WebSockets) },
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(TransportState.IDLE)
    private val received = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** The current room's session and its queue of frames to send; null when not joined. */
    private var session: Job? = null
    private var outgoing: Channel<Frame>? = null

    val state: StateFlow<TransportState> = _state.asStateFlow()

    /** Text frames from the desktop. */
    val incomingMessages: Flow<String> = received.asSharedFlow()

    /** Leaves any earlier room and starts joining [roomCode]; [state] tells how it goes. */
    fun connect(relayHost: String, roomCode: String, token: String?) {
        disconnect()
        val scheme = if (relayHost.substringBefore(":").isLocalRelayHost()) "ws" else "wss"
        val frames = Channel<Frame>(Channel.UNLIMITED)
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val self = coroutineContext[Job]
            try {
                httpClient.webSocket("$scheme://$relayHost/ws?code=$roomCode", request = {
                    if (!token.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $token")
                }) {
                    update(self, TransportState.CONNECTED)
                    val writer = launch { for (frame in frames) send(frame) }
                    try {
                        for (frame in incoming) {
                            if (frame is Frame.Text) received.emit(frame.readText())
                            else WebRtcLog.w(TAG, "Dropped a ${frame.frameType} frame from the relay")
                        }
                    } finally {
                        writer.cancel()
                    }
                }
                update(self, TransportState.CLOSED)
            } catch (t: Throwable) {
                if (!isActive) throw t
                WebRtcLog.w(TAG, "Relay connection to room $roomCode failed: ${t.message}")
                update(self, TransportState.FAILED)
            }
        }
        synchronized(this) {
            session = job
            outgoing = frames
            _state.value = TransportState.CONNECTING
        }
        job.start()
    }

    fun send(message: String): Boolean = enqueue(Frame.Text(message))

    fun sendBinary(bytes: ByteArray): Boolean = enqueue(Frame.Binary(true, bytes))

    fun sendRelayText(text: String): Boolean = send(text)

    fun sendRelayBinary(bytes: ByteArray): Boolean = sendBinary(bytes)

    /** Leaves the room; [state] becomes CLOSED unless nothing was ever joined. */
    fun disconnect() = synchronized(this) {
        session?.cancel()
        outgoing?.close()
        session = null
        outgoing = null
        if (_state.value != TransportState.IDLE) _state.value = TransportState.CLOSED
    }

    /** True when the frame was queued on a connected room's socket. */
    private fun enqueue(frame: Frame): Boolean = synchronized(this) {
        _state.value == TransportState.CONNECTED && outgoing?.trySend(frame)?.isSuccess == true
    }

    /** Moves [state] only while [owner] is still the current session. */
    private fun update(owner: Job?, value: TransportState) = synchronized(this) {
        if (owner === session) _state.value = value
    }

    private companion object {
        const val TAG = "WebRtcTransport"
    }
}
