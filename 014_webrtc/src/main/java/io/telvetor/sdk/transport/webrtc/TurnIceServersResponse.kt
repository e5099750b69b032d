package io.telvetor.sdk.transport.webrtc

import kotlinx.serialization.Serializable

/** The relay's answer to `GET /api/turn/credentials`. */
@Serializable
data class TurnIceServersResponse(val iceServers: List<TurnIceServer>)

/** One ICE server; STUN entries come without [username] and [credential]. */
@Serializable
data class TurnIceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
