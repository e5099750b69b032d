/*
 * Runs one desktop session at a time. connect drops any earlier session and marks the state
 * Connecting. A session coroutine then collects incoming text, waits for the transport, reports
 * Connected, notifies the plugins and polls until the link drops. Incoming text is parsed and
 * handed to every plugin whose factory id or key matches the target. Each send needs a connected
 * bridge, tries the direct channel before the relay, and throws when both refuse. Plugins are
 * registered and the bridge is set before connect is called; without a bridge, connect only
 * records an Error.
 */
package io.telvetor.sdk.client

import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.TelvetorFile
import io.telvetor.sdk.TelvetorLogger
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.core.TelvetorEncoder
import io.telvetor.sdk.core.TelvetorFileSender
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.model.TelvetorFileInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Carries `{plugin, method, body}` text messages and files between the plugins and the desktop
 * over [bridge]. A file goes as one binary frame: a JSON header line, `\n`, then the bytes.
 */
class TelvetorClient internal constructor(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : TelvetorMessageSender, TelvetorFileSender {

    /**
     * Set by startTelvetor from the builder; while it is null, connect reports an Error and every
     * send throws.
     */
    internal var bridge: WebRtcTransportBridge? = null
    /**
     * Pairs of factory pluginId and plugin, in install order. Duplicates are kept, so one message
     * can reach several plugins.
     */
    private val routes = mutableListOf<Pair<String, TelvetorPlugin>>()
    /**
     * The running session coroutine; disconnect cancels it and clears it.
     */
    private var sessionJob: Job? = null
    private val _connectionState =
        MutableStateFlow<TelvetorConnectionState>(TelvetorConnectionState.Disconnected)

    val connectionState: StateFlow<TelvetorConnectionState> = _connectionState.asStateFlow()
    val plugins: List<TelvetorPlugin> get() = routes.map { it.second }

    internal fun register(pluginId: String, plugin: TelvetorPlugin) {
        routes += pluginId to plugin
    }

    internal fun connect(relayHost: String, roomCode: String) {
        val bridge = bridge ?: run {
            _connectionState.value = TelvetorConnectionState.Error("no transport installed")
            return
        }
        // Cancels the old session and drops its room first, so the old collector stops before the
        // new one starts.
        disconnect()
        _connectionState.value = TelvetorConnectionState.Connecting
        bridge.connect(relayHost, roomCode, null)
        sessionJob = scope.launch {
            // Starts collecting before the wait, so messages that arrive during the handshake are
            // still dispatched. It is a child of the session job and ends with it.
            launch { bridge.incomingMessages.collect { dispatch(it) } }
            // Example: if there is no link after 15000 ms, the state becomes Error and the job
            // cancels itself, which also ends the collector.
            if (!bridge.awaitConnected(CONNECT_TIMEOUT_MS)) {
                _connectionState.value = TelvetorConnectionState.Error("relay refused room $roomCode or timed out")
                bridge.disconnect()
                coroutineContext[Job]?.cancel()
                return@launch
            }
            _connectionState.value = TelvetorConnectionState.Connected(relayHost, roomCode)
            // Plugins are notified in install order; a plugin that throws is logged and the rest
            // still run.
            plugins.forEach { plugin ->
                runCatching { plugin.onConnectedToServer() }
                    .onFailure { TelvetorLogger.logError("onConnectedToServer failed: ${plugin.key}", it) }
            }
            // Notices a dropped link within about 500 ms; cancelling the job also ends this loop.
            while (isActive && bridge.isConnected) delay(POLL_MS)
            _connectionState.value = TelvetorConnectionState.Disconnected
            // Cancels the collector child, without which the session job would never complete.
            coroutineContext[Job]?.cancel()
        }
    }

    /**
     * Works with no session running; the state always ends as Disconnected.
     */
    internal fun disconnect() {
        sessionJob?.cancel()
        sessionJob = null
        bridge?.disconnect()
        _connectionState.value = TelvetorConnectionState.Disconnected
    }

    private suspend fun dispatch(text: String) {
        // Text that is not a JSON object gives null here and is logged and ignored below.
        val message = runCatching { TelvetorEncoder.json.parseToJsonElement(text).jsonObject }.getOrNull()
        val target = message?.get("plugin")?.jsonPrimitive?.content
        val method = message?.get("method")?.jsonPrimitive?.content
        if (target == null || method == null) {
            TelvetorLogger.logError("Ignored message that is no {plugin, method, body}: $text", null)
            return
        }
        // A string body is passed without its quotes; any other value, such as 42 or {"a":1}, is
        // passed as its JSON text; a missing body becomes "".
        val body = when (val element = message["body"]) {
            null -> ""
            is JsonPrimitive -> if (element.isString) element.content else element.toString()
            else -> element.toString()
        }
        TelvetorLogger.log("received $target.$method")
        // Plugins are called one after another on the collector coroutine, so a slow handler
        // delays later messages; one that throws is only logged.
        routes.filter { (id, plugin) -> id == target || plugin.key == target }.forEach { (_, plugin) ->
            runCatching { plugin.onMessageReceived(method, body) }
                .onFailure { TelvetorLogger.logError("$target.$method failed", it) }
        }
    }

    /**
     * Example: send("database", "databases", "[]") writes
     * {"plugin":"database","method":"databases","body":"[]"}, so the body travels as a JSON
     * string.
     */
    override suspend fun send(plugin: String, method: String, body: String) {
        val text = buildJsonObject {
            put("plugin", plugin)
            put("method", method)
            put("body", body)
        }.toString()
        val bridge = connectedBridge("$plugin.$method")
        // The relay is tried only when the direct send returns false; when both fail, check throws
        // IllegalStateException.
        check(bridge.send(text) || bridge.sendRelayText(text)) { "transport refused $plugin.$method" }
        TelvetorLogger.log("sent $plugin.$method")
    }

    override suspend fun send(file: TelvetorFile, info: TelvetorFileInfo) {
        val bridge = connectedBridge(info.remotePath)
        val header = buildJsonObject {
            put("type", "file")
            put("remotePath", info.remotePath)
            put("taskId", info.taskId)
            put("name", file.name)
        }.toString()
        // The JSON text escapes newlines inside values, so the first \n always ends the header.
        // The whole file is read into memory.
        val frame = (header + "\n").toByteArray() + file.readBytes()
        check(bridge.sendBinary(frame) || bridge.sendRelayBinary(frame)) { "transport refused ${info.remotePath}" }
        TelvetorLogger.log("sent file ${info.remotePath} of task ${info.taskId}")
    }

    private fun connectedBridge(what: String): WebRtcTransportBridge {
        val bridge = bridge
        // Throws IllegalStateException naming what was not sent; TelvetorOutbox catches this and
        // logs it.
        check(bridge != null && bridge.isConnected) { "not paired with a desktop: $what not sent" }
        return bridge
    }

    private companion object {
        /**
         * The connect wait lasts up to 15 s, and the session then checks the link twice a second.
         */
        const val CONNECT_TIMEOUT_MS = 15_000L
        const val POLL_MS = 500L
    }
}
