/*
 * Holds one bug report as a serializable record: id, type and creation time are required, while
 * the description, media file names, annotations and sent-to-desktop flag fall back to defaults
 * when omitted.
 */
package io.telvetor.sdk.debugfeedback.issues

import io.telvetor.sdk.debugfeedback.internal.AnnotationDto
import kotlinx.serialization.Serializable

@Serializable
data class BugReport(
    val id: String,
    val type: Type,
    val createdAt: Long,
    val description: String = "",
    val imageFileName: String? = null,
    val thumbnailFileName: String? = null,
    val videoFileName: String? = null,
    val audioFileName: String? = null,
    val sentToDesktop: Boolean = false,
    val annotations: List<AnnotationDto> = emptyList(),
) {
    @Serializable
    enum class Type { SCREENSHOT, VIDEO }
}
