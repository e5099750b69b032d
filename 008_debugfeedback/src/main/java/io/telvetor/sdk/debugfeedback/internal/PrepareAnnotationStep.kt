package io.telvetor.sdk.debugfeedback.internal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.annotation.report.ReportDataPolicy
import io.telvetor.sdk.debugfeedback.consent.ConsentSelectionMapper

import java.io.File

/**
 * Stage new annotation-related host state: stores the prepared feedback,
 * reseeds categoryChecks from the policy seed and shows the annotation.
 */
internal fun prepareAnnotation(
  taskId: String,
  file: File,
  categoryChecks: SnapshotStateMap<ReportDataCategory, Boolean>,
  seed: ReportDataPolicy,
  preparedState: MutableState<PreparedFeedback?>,
  showAnnotationState: MutableState<Boolean>,
) {
  preparedState.value = PreparedFeedback(taskId, file)
  // Clearing first drops checks for categories missing from the new seed, so a previous report's
  // choices never carry over.
  categoryChecks.clear()
  categoryChecks.putAll(ConsentSelectionMapper.toChecks(seed))
  // Set last so the annotation shows only once the feedback and its checks are staged.
  showAnnotationState.value = true
}
