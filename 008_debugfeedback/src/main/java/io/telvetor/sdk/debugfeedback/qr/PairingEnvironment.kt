package io.telvetor.sdk.debugfeedback.qr

/** Which relay a room code is joined on. */
enum class PairingEnvironment(val relayHost: String) {
    /** The production relay. */
    Prod("relay.telvetor.io"),

    /** The relay stand-in on this machine (see the README). */
    Dev("localhost:8787"),
}
