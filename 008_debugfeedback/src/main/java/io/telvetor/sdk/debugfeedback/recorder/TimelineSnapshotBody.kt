/*
 * Serializable pairing of a task id with one timeline snapshot.
 */
package io.telvetor.sdk.debugfeedback.recorder

import kotlinx.serialization.Serializable

@Serializable
data class TimelineSnapshotBody(
    val taskId: String,
    val snapshot: TimelineSnapshot,
)
