/*
 * In-memory transport used by the SDK tests. Outgoing text is recorded in a replaying flow only
 * while connected, binary frames go to files, and relay sends always fail. Tests inject desktop
 * messages with fromDesktop and wait for outgoing ones with awaitSent; each of these blocks for at
 * most five seconds.
 */
package io.telvetor.sdk

import io.telvetor.sdk.client.WebRtcTransportBridge
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A transport in memory: records what the client sends and lets a test play the desktop. */
class FakeBridge(var connected: Boolean = true) : WebRtcTransportBridge {
    /**
     * Replays up to 100 messages, so awaitSent still finds a message that was sent before it
     * started collecting.
     */
    val sent = MutableSharedFlow<String>(replay = 100)
    val files = mutableListOf<ByteArray>()
    /**
     * The extra buffer lets tryEmit succeed without suspending while the client's collector is
     * busy, up to 16 pending messages.
     */
    override val incomingMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val isConnected get() = connected
    override fun connect(relayHost: String, roomCode: String, token: String?) {}
    /**
     * Returns whether the bridge is connected; a send while disconnected records nothing.
     */
    override fun send(message: String) = connected.also { if (it) sent.tryEmit(message) }
    override fun sendBinary(bytes: ByteArray) = connected.also { if (it) files += bytes }
    override fun sendRelayText(text: String) = false
    override fun sendRelayBinary(bytes: ByteArray) = false
    override fun disconnect() {}

    fun fromDesktop(plugin: String, method: String, body: String) {
        // The body is embedded as a JSON string literal, so the client receives exactly the given
        // text.
        val text = """{"plugin":"$plugin","method":"$method","body":${kotlinx.serialization.json.JsonPrimitive(body)}}"""
        // Waits until the client collects incomingMessages, because the flow has no replay and a
        // message emitted with no subscriber would be lost.
        runBlocking { withTimeout(5_000) { incomingMessages.subscriptionCount.first { it > 0 } } }
        incomingMessages.tryEmit(text)
    }

    /** The body of the first message sent with [method], waiting for it. */
    fun awaitSent(method: String): String = runBlocking {
        withTimeout(5_000) {
            val message = sent.first { Json.parseToJsonElement(it).jsonObject["method"]?.jsonPrimitive?.content == method }
            Json.parseToJsonElement(message).jsonObject["body"]!!.jsonPrimitive.content
        }
    }
}



/** Starts the SDK over a [FakeBridge] with [block]'s plugins and pairs it. */
fun startPaired(bridge: FakeBridge = FakeBridge(), block: TelvetorBuilder.() -> Unit): Pair<Telvetor, FakeBridge> {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    val telvetor = startTelvetor(TelvetorContext(context)) {
        webRtcTransport = bridge
        block()
    }
    telvetor.updateRelay("localhost:1", "123456")
    // Returns only once the state is Connected; otherwise it fails with a timeout after five
    // seconds.
    runBlocking { withTimeout(5_000) { telvetor.connectionState.first { it is TelvetorConnectionState.Connected } } }
    return telvetor to bridge
}
