/*
 * Fetches TURN ICE servers from a relay's credentials endpoint and converts the decoded response
 * into IceServer entries. fetchTurnIceServers chooses the scheme with isLocalRelayHost, appends an
 * optional room code and bearer token, then maps the body through toIceServers, returning an empty
 * list on refusal or failure.
 */
package io.telvetor.sdk.transport.webrtc

import com.shepeliev.webrtckmp.IceServer
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * A missing username or credential becomes an empty string, not null.
 */
fun TurnIceServersResponse.toIceServers(): List<IceServer> =
    iceServers.map {
        IceServer(
            urls = it.urls,
            username = it.username.orEmpty(),
            password = it.credential.orEmpty(),
        )
    }

suspend fun fetchTurnIceServers(
    httpClient: HttpClient,
    relayHost: String,
    roomCode: String? = null,
    token: String? = null,
    json: Json = Json { ignoreUnknownKeys = true },
): List<IceServer> = try {
    // Local relays are reached over plain HTTP, everything else over HTTPS.
    val scheme = if (relayHost.substringBefore(":").isLocalRelayHost()) "http" else "https"
    // A blank or null code adds no query; code AB12 gives ?code=AB12.
    val codeQuery = roomCode?.takeIf { it.isNotBlank() }?.let { "?code=$it" }.orEmpty()
    val url = "$scheme://$relayHost/api/turn/credentials$codeQuery"
    val response = httpClient.get {
        url(url)
        if (!token.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $token")
    }
    // Ktor counts 204 as success, but there is no body to decode, so it is handled like a refusal.
    if (response.status.value == 204 || !response.status.isSuccess()) {
        WebRtcLog.w("TurnCredentials", "TURN credentials refused: ${response.status}")
        emptyList()
    } else {
        json.decodeFromString<TurnIceServersResponse>(response.bodyAsText()).toIceServers()
    }
} catch (t: Throwable) {
    WebRtcLog.w("TurnCredentials", "Failed to fetch TURN credentials: ${t.message}")
    emptyList()
}

internal fun String.isLocalRelayHost(): Boolean =
    this == "localhost" || startsWith("127.") || this == "0.0.0.0"
