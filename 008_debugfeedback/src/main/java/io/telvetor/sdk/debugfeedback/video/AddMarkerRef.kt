/*
 * Forwards each millisecond timestamp it receives to RecorderActivity.addMarker, so the method can
 * be passed as a plain function value.
 */
package io.telvetor.sdk.debugfeedback.video

class AddMarkerRef(private val receiver: RecorderActivity) : (Long) -> Unit {
    override fun invoke(timestampMs: Long) = receiver.addMarker(timestampMs)
}
