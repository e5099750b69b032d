/*
 * Forwards each frame id it receives to RecorderActivity.toggleFrame, so the method can be passed
 * as a plain function value.
 */
package io.telvetor.sdk.debugfeedback.video

class ToggleFrameRef(private val receiver: RecorderActivity) : (String) -> Unit {
    override fun invoke(frameId: String) = receiver.toggleFrame(frameId)
}
