/*
 * Forwards each millisecond timestamp it receives to RecorderActivity.removeMarker, so the method
 * can be passed as a plain function value.
 */
package io.telvetor.sdk.debugfeedback.video

class RemoveMarkerRef(private val receiver: RecorderActivity) : (Long) -> Unit {
    override fun invoke(timestampMs: Long) = receiver.removeMarker(timestampMs)
}
