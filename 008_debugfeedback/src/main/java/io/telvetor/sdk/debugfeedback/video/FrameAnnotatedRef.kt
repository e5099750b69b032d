/*
 * Wraps RecorderActivity.onFrameAnnotated as a two-argument function value, passing the frame id
 * and annotation list through unchanged.
 */
package io.telvetor.sdk.debugfeedback.video

import io.telvetor.annotation.AnnotationData

class FrameAnnotatedRef(private val receiver: RecorderActivity) : (String, List<AnnotationData>) -> Unit {
    override fun invoke(frameId: String, annotations: List<AnnotationData>) = receiver.onFrameAnnotated(frameId, annotations)
}
