/*
 * Passes the transport's warnings to Android's Log.w unchanged.
 */
package io.telvetor.sdk.transport.webrtc

import android.util.Log

/** The transport's log. */
object WebRtcLog {
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
