/*
 * Serializable capture of timeline events with capture time, window length and nullable current
 * screen.
 */
package io.telvetor.sdk.debugfeedback.recorder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives snake_case keys; decoding input without a version yields 1.
 */
@Serializable
data class TimelineSnapshot(
    val version: Int = 1,
    @SerialName("collected_at") val collectedAt: String,
    @SerialName("window_ms") val windowMs: Long,
    @SerialName("screen_at_capture") val screenAtCapture: String?,
    val events: List<TimelineEvent>,
)
