/*
 * Lists the four connection states that a dot can show in the overlay.
 */
package io.telvetor.sdk.debugfeedback.overlay

enum class ConnectionDot { CONNECTED, CONNECTING, OFFLINE, ERROR }
