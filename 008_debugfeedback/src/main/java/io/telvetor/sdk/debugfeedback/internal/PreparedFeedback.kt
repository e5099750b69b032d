package io.telvetor.sdk.debugfeedback.internal

import java.io.File

/**
 * Handed to the feedback content provider once per session: the report's
 * [taskId] and the captured [screenshot], if any.
 */
data class PreparedFeedback(
  val taskId: String,
  val screenshot: File?,
)
