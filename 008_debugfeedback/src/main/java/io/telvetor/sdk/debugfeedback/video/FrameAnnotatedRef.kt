package io.telvetor.sdk.debugfeedback.video

import io.telvetor.annotation.AnnotationData

/**
 * Passes both arguments unchanged to onFrameAnnotated on the held activity.
 */
class FrameAnnotatedRef(private val receiver: RecorderActivity) : (String, List<AnnotationData>) -> Unit {
    override fun invoke(p0: String, p1: List<AnnotationData>) = receiver.onFrameAnnotated(p0, p1)
}
