package io.telvetor.sdk.debugfeedback.internal

import kotlinx.serialization.Serializable

/**
 * Wire geometry of an [AnnotationDto]. With [isNormalized] the coordinates are fractions (0..1)
 * of the screenshot's width and height, otherwise pixels.
 */
@Serializable
data class AnnotationGeometryDto(
    val isNormalized: Boolean,
    val fromX: Float,
    val fromY: Float,
    val toX: Float,
    val toY: Float,
)
