/*
 * Renders one row of the issue list from the BugReport at the given index. It builds four actions
 * and passes them to IssueListItem: open the report's details, share its screenshot bytes, resend
 * the report through DebugFeedbackSender, and delete it. Disk and network work runs in coroutines
 * on scope. After a successful resend or a delete, the shared reports state is refreshed.
 */
package io.telvetor.sdk.debugfeedback.issues

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.internal.DebugFeedbackSender
import io.telvetor.sdk.debugfeedback.internal.DebugFeedbackSenderAndroid
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class IssueItemContent(
    private val items: List<BugReport>,
    private val isConnected: Boolean,
    private val context: Context,
    private val onShareReport: ((ByteArray, String, String) -> Unit)?,
    private val scope: CoroutineScope,
    private val reports: MutableState<List<BugReport>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val report = items[index]
        val onClick = { TaskDetailActivity.launch(context, report.id) }
        // Stays null when no share callback was supplied, and that null is passed straight to
        // IssueListItem.
        val onShare: (() -> Unit)? = if (onShareReport != null) {
            {
                scope.launch(Dispatchers.IO) {
                    val imageFile = BugReportRepository.getImageFile(report)
                    // If the report has no image file, or the file is no longer on disk, the share
                    // does nothing and reports no error.
                    if (imageFile != null && imageFile.exists()) {
                        val bytes = imageFile.readBytes()
                        withContext(Dispatchers.Main) {
                            // For a report id of abc, the shared file is named abc.jpg with MIME
                            // type image/jpeg.
                            onShareReport(bytes, "${report.id}.jpg", "image/jpeg")
                        }
                    }
                }
            }
        } else null
        val onSendToDesktop: () -> Unit = {
            scope.launch(Dispatchers.IO) {
                val imageFile = BugReportRepository.getImageFile(report)
                // The config and the screen name are read when the resend runs, so they reflect
                // the current app state rather than the state at capture time.
                val config = TelvetorDebugFeedbackSdk.currentConfig()
                val timelineJson = DebugFeedbackSenderAndroid.buildTimelineSnapshotJson(report.id)
                val screenName = config.screenNameProvider?.invoke()
                DebugFeedbackSender.send(
                    taskId = report.id,
                    description = report.description,
                    screen = screenName,
                    appVersion = config.appVersion,
                    screenshotPaths = listOfNotNull(imageFile?.absolutePath),
                    audioPath = report.audioFileName?.let { File(BugReportRepository.getBasePath(), it).absolutePath },
                    timelineSnapshotJson = timelineJson,
                    annotations = report.annotations,
                ) { delivered ->
                    // Once the resend succeeds, mark the report as sent and reload the list on the main thread
                    if (delivered) {
                        // Only a delivered send marks the report as sent; a failed send leaves its
                        // state untouched and skips the refresh.
                        BugReportRepository.markSent(report.id)
                        withContext(Dispatchers.Main) {
                            refresh(scope, reports)
                        }
                    }
                }
            }
        }
        val onDelete: () -> Unit = {
            scope.launch {
                BugReportRepository.delete(report.id)
                // The refresh runs after delete in the same coroutine, so the reload happens only
                // once the delete call has returned.
                refresh(scope, reports)
            }
        }
        IssueListItem(
            report = report,
            isConnected = isConnected,
            onClick = onClick,
            onShare = onShare,
            onSendToDesktop = onSendToDesktop,
            onDelete = onDelete,
        )
    }
}
