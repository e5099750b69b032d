package io.telvetor.sdk.debugfeedback.internal

import android.content.Context

import io.telvetor.sdk.debugfeedback.issues.BugReportRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop delivery branch. On success, marks the local row Sent when the
 * Issues inbox is initialized. On failure, surfaces a toast pointing the
 * dev at the Issues list for a manual resend.
 */
internal suspend fun deliverResult(
  captured: PreparedFeedback,
  context: Context,
  delivered: Boolean,
) {
  // If the repository isn't initialized, a delivered report stays unmarked and no error is raised.
  if (delivered && BugReportRepository.isInitialized()) {
    BugReportRepository.markSent(captured.taskId)
  }
  if (!delivered) {
    // Only the toast needs the main thread.
    withContext(Dispatchers.Main) {
      showDeliveryFailure(context)
    }
  }
}
