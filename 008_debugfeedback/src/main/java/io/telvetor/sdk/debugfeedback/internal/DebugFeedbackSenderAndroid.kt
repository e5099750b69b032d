package io.telvetor.sdk.debugfeedback.internal

import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.recorder.TimelineSnapshotBody
import kotlinx.serialization.json.Json

private const val TAG = "TelvetorDebugFeedback"

internal object DebugFeedbackSenderAndroid {
  private val json =
    Json {
      encodeDefaults = true
      explicitNulls = false
    }

  /**
   * Serialise the active timeline recorder's snapshot for [taskId] as JSON.
   *
   * Returns `null` when no recorder is active or the snapshot could not be
   * encoded.
   */
  fun buildTimelineSnapshotJson(taskId: String): String? {
    // With no active recorder this returns null, the same value as a failed encode. Callers cannot
    // tell the two apart.
    val recorder = TelvetorDebugFeedbackSdk.currentTimelineRecorder() ?: return null
    return try {
      json.encodeToString(
        TimelineSnapshotBody.serializer(),
        TimelineSnapshotBody(taskId = taskId, snapshot = recorder.snapshot()),
      )
    } catch (t: Throwable) {
      // The error is logged with its stack trace and null is returned, so the report is sent
      // without a timeline.
      android.util.Log.e(TAG, "Failed to encode timeline snapshot", t)
      null
    }
  }
}
