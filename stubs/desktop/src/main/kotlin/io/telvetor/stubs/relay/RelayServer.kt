/*
 * Stand-in for the pairing relay, for loopback use only: rooms by 6-digit code, frames forwarded
 * between the desktop peer and the app, and per-request TURN credentials.
 *
 * Handshake:
 * - the desktop connects `ws://HOST/ws?role=desktop`; its first frame is `{"type":"room","code":"NNNNNN"}`;
 *   it later gets `{"type":"joined"}` / `{"type":"left"}` as the app comes and goes. The room ends
 *   when the desktop leaves.
 * - the app connects `ws://HOST/ws?code=NNNNNN` (a bearer token header is accepted but not checked);
 *   an unknown code is refused with HTTP 404 before the upgrade. A newer app replaces an earlier one.
 * - every other text or binary frame is forwarded as it is to the other side.
 * - `GET /api/turn/credentials[?code=NNNNNN]` answers `{"iceServers":[{"urls":[..],"username":..,"credential":..}]}`
 *   with a TURN REST style credential: username `EXPIRY:CODE`, credential base64(HMAC-SHA1(secret, username)).
 *
 * Run: `RelayServerKt` with `--port 8787` (0 = any free port) `--host 127.0.0.1` `--turn-secret S`.
 */
package io.telvetor.stubs.relay

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingNode
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

class RelayServer(
    private val port: Int = 8787,
    private val host: String = "127.0.0.1",
    private val turnSecret: String = randomSecret(),
    private val log: (String) -> Unit = ::println,
) {
    private class Room(val desktop: WebSocketSession) {
        @Volatile var app: WebSocketSession? = null
    }

    private val rooms = ConcurrentHashMap<String, Room>()
    private val random = SecureRandom()
    private var server: EmbeddedServer<*, *>? = null

    /** Starts listening and returns the port in use (a free one when the given port is 0). */
    fun start(): Int {
        val server = embeddedServer(CIO, port = port, host = host) {
            install(WebSockets)
            routing {
                route("/ws") {
                    // Refuses an app whose room does not exist before the WebSocket upgrade.
                    (this as RoutingNode).intercept(ApplicationCallPipeline.Plugins) {
                        val params = call.request.queryParameters
                        if (params["role"] != "desktop" && params["code"]?.let(rooms::containsKey) != true) {
                            log("relay: refused room ${params["code"]}")
                            call.respond(HttpStatusCode.NotFound, "unknown room")
                            finish()
                        }
                    }
                    webSocket {
                        val code = call.request.queryParameters["code"]
                        if (call.request.queryParameters["role"] == "desktop") hostRoom(this) else joinRoom(this, code!!)
                    }
                }
                get("/api/turn/credentials") {
                    val code = call.request.queryParameters["code"]
                    if (code != null && !rooms.containsKey(code)) {
                        call.respond(HttpStatusCode.NotFound, "unknown room")
                        return@get
                    }
                    val username = "${System.currentTimeMillis() / 1000 + TURN_TTL_S}:${code ?: "relay"}"
                    val turnHost = call.request.origin.serverHost
                    val body = buildJsonObject {
                        putJsonArray("iceServers") {
                            addJsonObject {
                                putJsonArray("urls") {
                                    add("turn:$turnHost:3478?transport=udp")
                                    add("turn:$turnHost:3478?transport=tcp")
                                }
                                put("username", username)
                                put("credential", turnCredential(turnSecret, username))
                            }
                        }
                        put("ttl", TURN_TTL_S)
                    }
                    log("relay: TURN credentials issued to $username")
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
            }
        }.start(wait = false)
        this.server = server
        val bound = runBlocking { server.engine.resolvedConnectors().first().port }
        log("relay: listening on $host:$bound")
        return bound
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    private suspend fun hostRoom(desktop: WebSocketSession) {
        val room = Room(desktop)
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (rooms.putIfAbsent(code, room) != null)
        log("relay: room $code opened")
        desktop.send(Frame.Text("""{"type":"room","code":"$code"}"""))
        try {
            for (frame in desktop.incoming) room.app?.send(frame.copy())
        } finally {
            rooms.remove(code)
            room.app?.close(CloseReason(CloseReason.Codes.GOING_AWAY, "desktop left"))
            log("relay: room $code closed")
        }
    }

    private suspend fun joinRoom(app: WebSocketSession, code: String) {
        val room = rooms[code] ?: return app.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unknown room"))
        room.app?.close(CloseReason(CloseReason.Codes.NORMAL, "replaced by a newer app"))
        room.app = app
        room.desktop.send(Frame.Text("""{"type":"joined"}"""))
        log("relay: app joined room $code")
        try {
            for (frame in app.incoming) room.desktop.send(frame.copy())
        } finally {
            if (room.app === app) {
                room.app = null
                runCatching { room.desktop.send(Frame.Text("""{"type":"left"}""")) }
                log("relay: app left room $code")
            }
        }
    }

    companion object {
        const val TURN_TTL_S = 86_400L

        /** The TURN REST credential for [username]: base64(HMAC-SHA1(secret, username)). */
        fun turnCredential(secret: String, username: String): String {
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
            return Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        }

        internal fun randomSecret(): String =
            Base64.getEncoder().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
    }
}

/** `--port N` (default 8787), `--host H` (default 127.0.0.1), `--turn-secret S` (default random). */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val relay = RelayServer(
        port = options["port"]?.toInt() ?: 8787,
        host = options["host"] ?: "127.0.0.1",
        turnSecret = options["turn-secret"] ?: RelayServer.randomSecret(),
    )
    relay.start()
    Runtime.getRuntime().addShutdownHook(Thread { relay.stop() })
    Thread.currentThread().join()
}
