/*
 * Stand-in for the WebRTC library's ICE server entry (com.shepeliev.webrtckmp is not served):
 * a plain value with the constructor the SDK's TURN client calls.
 */
package com.shepeliev.webrtckmp

/** One STUN/TURN server: its [urls], and the [username] and [password] TURN asks for. */
data class IceServer(
    val urls: List<String>,
    val username: String = "",
    val password: String = "",
)
