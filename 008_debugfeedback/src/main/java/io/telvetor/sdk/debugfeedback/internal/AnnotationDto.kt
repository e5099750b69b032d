/*
 * A serializable annotation record in which only type is required; every other field, including
 * geometry, defaults to null when omitted.
 */
package io.telvetor.sdk.debugfeedback.internal

import kotlinx.serialization.Serializable

@Serializable
data class AnnotationDto(
    val id: String? = null,
    val type: String,
    val label: String? = null,
    val text: String? = null,
    val color: String? = null,
    val geometry: AnnotationGeometryDto? = null,
)
