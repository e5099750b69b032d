package io.telvetor.sdk.transport.webrtc

/** Where the link to the desktop stands. */
enum class TransportState {
    /** Never connected. */
    IDLE,
    CONNECTING,
    CONNECTED,

    /** The relay refused the room or could not be reached. */
    FAILED,

    /** Left by [WebRtcTransport.disconnect], or ended by the relay. */
    CLOSED,
}
