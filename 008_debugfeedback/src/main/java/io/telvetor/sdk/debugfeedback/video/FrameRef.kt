package io.telvetor.sdk.debugfeedback.video

import io.telvetor.annotation.AnnotationData

/** A frame the desktop extracted from the draft video: whether it goes along, and its marks. */
data class FrameRef(
    val frameId: String,
    val selected: Boolean,
    val annotations: List<AnnotationData> = emptyList(),
) {
    val isAnnotated: Boolean get() = annotations.isNotEmpty()
}
