/*
 * Stand-in for the desktop companion: opens a room on the relay, prints its code and the QR
 * payload `telvetor://pair?relay=HOST:PORT&code=NNNNNN`, prints every message it receives and, for a
 * file (one binary frame: JSON header line, `\n`, bytes), its header and size, saving the bytes
 * under the save folder. Each line typed or piped on stdin goes to the app as one text frame
 * (`{"plugin":..,"method":..,"body":..}`), once an app has joined. It also answers the draft API
 * on 127.0.0.1 (see [DraftApi]).
 *
 * Run: `DesktopStandInKt` with `--relay localhost:8787` `--draft-port 9024` `--save-dir received`.
 */
package io.telvetor.stubs.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class DesktopStandIn(
    private val relayHost: String,
    private val saveDir: File,
    private val print: (String) -> Unit = ::println,
) {
    private val client = HttpClient(CIO) { install(WebSockets) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val appJoined = MutableStateFlow(false)
    private val lines = Channel<String>(Channel.UNLIMITED)

    /** Runs until the relay closes the room; null before [openRoom]. */
    var room: Job? = null
        private set

    /** Opens a room, prints its code and QR payload, and returns the code. */
    suspend fun openRoom(): String {
        val code = CompletableDeferred<String>()
        room = scope.launch {
            try {
                client.webSocket("ws://$relayHost/ws?role=desktop") {
                    val writer = launch {
                        for (line in lines) {
                            appJoined.first { it }
                            send(Frame.Text(line))
                        }
                    }
                    try {
                        for (frame in incoming) when (frame) {
                            is Frame.Text -> onText(frame.readText(), code)
                            is Frame.Binary -> onFile(frame.readBytes())
                            else -> Unit
                        }
                    } finally {
                        writer.cancel()
                    }
                }
                print("room closed by the relay")
            } catch (t: Throwable) {
                print("relay connection failed: ${t.message}")
                code.completeExceptionally(t)
            }
        }
        return code.await()
    }

    /** Queues [line] for the app when it is a JSON object; returns false (and says why) otherwise. */
    fun send(line: String): Boolean {
        if (runCatching { Json.parseToJsonElement(line) }.getOrNull() !is JsonObject) {
            print("not sent, not a JSON object: $line")
            return false
        }
        return lines.trySend(line).isSuccess
    }

    fun close() {
        scope.coroutineContext[Job]?.cancel()
        client.close()
    }

    private fun onText(text: String, code: CompletableDeferred<String>) {
        val message = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
        when (message?.get("type")?.jsonPrimitive?.content) {
            "room" -> {
                val roomCode = message["code"]!!.jsonPrimitive.content
                print("room code: $roomCode")
                print("QR payload: telvetor://pair?relay=$relayHost&code=$roomCode")
                code.complete(roomCode)
            }
            "joined" -> {
                appJoined.value = true
                print("app joined")
            }
            "left" -> {
                appJoined.value = false
                print("app left")
            }
            else -> print("message: $text")
        }
    }

    private fun onFile(bytes: ByteArray) {
        val newline = bytes.indexOf('\n'.code.toByte())
        val header = String(bytes, 0, newline.coerceAtLeast(0))
        val name = runCatching { (Json.parseToJsonElement(header) as JsonObject)["name"]!!.jsonPrimitive.content }
            .getOrDefault("file")
        val size = bytes.size - newline - 1
        val target = File(saveDir.apply { mkdirs() }, "${System.currentTimeMillis()}-${File(name).name}")
        target.writeBytes(bytes.copyOfRange(newline + 1, bytes.size))
        print("file: $header ($size bytes) saved to $target")
    }
}

/** `--relay HOST:PORT` (default localhost:8787), `--draft-port N` (default 9024), `--save-dir DIR` (default received). */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val saveDir = File(options["save-dir"] ?: "received")
    val draftApi = DraftApi(port = options["draft-port"]?.toInt() ?: 9024, saveDir = saveDir)
    draftApi.start()
    val desktop = DesktopStandIn(options["relay"] ?: "localhost:8787", saveDir)
    runBlocking { desktop.openRoom() }
    Thread {
        generateSequence(::readLine).filter { it.isNotBlank() }.forEach { desktop.send(it) }
    }.apply { isDaemon = true }.start()
    runBlocking { desktop.room?.join() }
    desktop.close()
    draftApi.stop()
}
