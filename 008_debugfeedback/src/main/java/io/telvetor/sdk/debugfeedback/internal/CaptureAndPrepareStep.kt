/*
 * Captures a file for the task with ScreenshotCapture and resolves the consent seed on the
 * caller's dispatcher, then switches to the main thread only to write the Compose state.
 */
package io.telvetor.sdk.debugfeedback.internal

import android.app.Activity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.sdk.debugfeedback.consent.ConsentStore
import io.telvetor.sdk.debugfeedback.consent.ReportPolicyResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Capture a screenshot, then stage the annotation state on the main thread,
 * seeding categoryChecks from the consent store.
 */
internal suspend fun captureAndPrepare(
  activity: Activity,
  taskId: String,
  consentStore: ConsentStore,
  categoryChecks: SnapshotStateMap<ReportDataCategory, Boolean>,
  preparedState: MutableState<PreparedFeedback?>,
  showAnnotationState: MutableState<Boolean>,
) {
  // If this throws, nothing below runs, so the previous prepared feedback and category checks stay
  // unchanged.
  val file = ScreenshotCapture.capture(activity, taskId)
  val seed = ReportPolicyResolver.resolveSeed(consentStore)
  // Both inputs are ready before this block, so the state writes happen together on the main
  // thread.
  withContext(Dispatchers.Main) {
    // The same taskId pairs the staged feedback with this capture's file.
    prepareAnnotation(taskId, file, categoryChecks, seed, preparedState, showAnnotationState)
  }
}
