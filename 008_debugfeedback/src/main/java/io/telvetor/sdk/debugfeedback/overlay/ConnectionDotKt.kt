/*
 * Maps a nullable connection state onto one of the four dot states; a null state is shown as
 * OFFLINE, just like Disconnected.
 */
@file:JvmName("ConnectionDotKt")

package io.telvetor.sdk.debugfeedback.overlay

import io.telvetor.sdk.TelvetorConnectionState

fun TelvetorConnectionState?.toConnectionDot(): ConnectionDot =
    when (this) {
        is TelvetorConnectionState.Connected -> ConnectionDot.CONNECTED
        is TelvetorConnectionState.Connecting -> ConnectionDot.CONNECTING
        is TelvetorConnectionState.Error -> ConnectionDot.ERROR
        TelvetorConnectionState.Disconnected, null -> ConnectionDot.OFFLINE
    }
