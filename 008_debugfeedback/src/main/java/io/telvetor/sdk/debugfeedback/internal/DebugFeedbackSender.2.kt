package io.telvetor.sdk.debugfeedback.internal

import io.telvetor.sdk.TelvetorLogger
import io.telvetor.sdk.debugfeedback.consent.CollectedFile
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin

import java.util.concurrent.CancellationException

private const val TAG = "TelvetorDebugFeedback"

@Suppress("TooGenericExceptionCaught")
internal suspend fun sendReportSequentially(
    plugin: TelvetorDebugFeedbackPlugin,
    taskId: String,
    bodyJson: String,
    screenshotRemoteAndLocalPaths: List<Pair<String, String>>,
    audioPath: String?,
    audioRemotePath: String,
    videoPath: String?,
    videoRemotePath: String,
    timelineSnapshotJson: String?,
    extraFiles: List<CollectedFile> = emptyList(),
): Boolean {
    // Sends the report parts one after another. A failed part is logged and
    // makes the result `false`, but later parts are still sent.
    val started = sendReportStep(taskId, "startTask") {
        plugin.sendStartTaskAwait(taskId, bodyJson)
    }
    if (!started) {
        // Nothing else is sent when startTask was not delivered.
        logWarning(TAG, "Aborting report $taskId: startTask was not delivered")
        return false
    }

    // This tracks every part except extra files. It becomes false if any of them fails.
    var allPartsDelivered = true

    // Each pair is (remote, local). An empty list sends no screenshots.
    for ((remote, local) in screenshotRemoteAndLocalPaths) {
        val delivered = sendReportStep(taskId, "file:$remote") {
            plugin.sendFileAwait(local, remote, taskId)
        }
        if (!delivered) allPartsDelivered = false
    }

    if (audioPath != null) {
        val delivered = sendReportStep(taskId, "file:$audioRemotePath") {
            plugin.sendFileAwait(audioPath, audioRemotePath, taskId)
        }
        if (!delivered) allPartsDelivered = false
    }

    if (videoPath != null) {
        val delivered = sendReportStep(taskId, "file:$videoRemotePath") {
            plugin.sendFileAwait(videoPath, videoRemotePath, taskId)
        }
        if (!delivered) allPartsDelivered = false
    }

    // Extra files are best-effort: failures are only logged and do not affect
    // the result; the local copy is deleted afterwards either way.
    for (f in extraFiles) {
        runCatching { plugin.sendFileAwait(f.localPath, f.remotePath, taskId) }
            .onFailure { TelvetorLogger.logError("send extra file failed: ${f.remotePath}", it) }
        // The local copy is deleted even when its send threw.
        runCatching { io.telvetor.sdk.debugfeedback.platform.deleteFile(f.localPath) }
            .onFailure { TelvetorLogger.logError("cleanup extra file failed: ${f.localPath}", it) }
    }

    // The timeline goes after all files and before completeTask.
    if (timelineSnapshotJson != null) {
        val delivered = sendReportStep(taskId, "timeline") {
            plugin.sendTimelineSnapshotAwait(taskId, timelineSnapshotJson)
        }
        if (!delivered) allPartsDelivered = false
    }

    // completeTask is sent even when earlier parts failed. For example, with 3 screenshots where 1
    // fails, the other 2, the timeline and completeTask are still sent, and the result is false.
    val completed = sendReportStep(taskId, "completeTask") {
        plugin.sendCompleteTaskAwait(taskId)
    }
    if (!completed) allPartsDelivered = false

    return allPartsDelivered
}

/**
 * Runs one report-part send, isolating failures so a throw from any part is
 * logged (and reported as a failed part) instead of aborting the rest of the
 * sequence. Cancellation is rethrown.
 */
@Suppress("TooGenericExceptionCaught")
private suspend fun sendReportStep(
    taskId: String,
    name: String,
    block: suspend () -> Unit,
): Boolean = try {
    block()
    true
} catch (e: CancellationException) {
    // Catching cancellation before Throwable keeps coroutine cancellation from being logged and
    // counted as a failed part, so the whole sequence stops instead.
    throw e
} catch (t: Throwable) {
    logWarning(TAG, "Report part '$name' failed for task $taskId: ${t::class.simpleName}: ${t.message}")
    false
}
