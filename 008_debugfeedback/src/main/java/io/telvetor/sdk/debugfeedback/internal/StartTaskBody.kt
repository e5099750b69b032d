package io.telvetor.sdk.debugfeedback.internal

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Serializable body of the start-task request. */
@Serializable
internal data class StartTaskBody(
    val taskId: String,
    val createdAtMs: Long,
    val screen: String? = null,
    val appVersion: String? = null,
    val descriptionText: String? = null,
    val annotations: List<AnnotationDto> = emptyList(),
    val hasScreenshot: Boolean = false,
    val hasAudio: Boolean = false,
    val hasVideo: Boolean = false,
    val hasEvents: Boolean = false,
    val deviceContext: JsonElement? = null,
    val keyPositionsMs: List<Long> = emptyList(),
    val threadDump: String? = null,
    val consentCategories: List<String> = emptyList(),
)
