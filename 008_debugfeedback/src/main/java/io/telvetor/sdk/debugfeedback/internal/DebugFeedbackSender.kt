package io.telvetor.sdk.debugfeedback.internal

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorLogger
import io.telvetor.sdk.debugfeedback.consent.CollectedFile
import io.telvetor.sdk.debugfeedback.consent.CrashConsentPolicy
import io.telvetor.sdk.plugins.debugfeedback.DebugFeedbackFiles
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

private const val TAG = "TelvetorDebugFeedback"

/**
 * Shared sender for feedback reports. Builds the `StartTaskBody` JSON and
 * dispatches it, plus the collected file parts, through [TelvetorDebugFeedbackPlugin].
 */
internal object DebugFeedbackSender {
  private val json =
    Json {
      encodeDefaults = true
      // encodeDefaults writes default-valued fields, so the JSON shape stays stable. explicitNulls
      // = false leaves null fields out instead of writing them as null.
      explicitNulls = false
    }

  // Single dispatcher + SupervisorJob so rapid successive `send(...)` calls are
  // serialised instead of racing each other to the backend.
  private val sendScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

  /**
   * Build a `StartTaskBody` JSON body and dispatch it with the
   * provided collected file artifacts.
   *
   * @param keyPositionsMs Timeline positions (ms) of debounced screen changes.
   * @param timelineSnapshotJson Pre-encoded timeline snapshot JSON from the
   *   platform recorder. `null` means no timeline was recorded.
   * @param onDelivered Optional callback invoked on the send scope with whether
   *   the report reached Telvetor. It runs inside [sendScope] so it may await.
   * @return the [taskId], or `null` when Telvetor is not initialised or the
   *   body could not be encoded.
   */
  fun send(
    taskId: String,
    description: String,
    screen: String?,
    appVersion: String?,
    screenshotPaths: List<String> = emptyList(),
    audioPath: String?,
    timelineSnapshotJson: String?,
    videoPath: String? = null,
    keyPositionsMs: List<Long> = emptyList(),
    annotations: List<AnnotationDto> = emptyList(),
    consentCategories: List<String> = emptyList(),
    // Opt-in data-collector files (user-consented), attached
    // alongside the screenshot/audio parts. Empty when no sources are enabled.
    extraFiles: List<CollectedFile> = emptyList(),
    onDelivered: (suspend (Boolean) -> Unit)? = null,
  ): String? {
    val plugin =
      try {
        // Any failure looking up the plugin is treated the same as Telvetor not being initialised,
        // so send skips instead of throwing to the host app.
        Telvetor.instance?.getPlugin(TelvetorDebugFeedbackPlugin::class)
      } catch (e: Throwable) {
        null
      }

    if (plugin == null) {
      logWarning(TAG, "Telvetor not initialised — skipping send.")
      return null
    }

    // Encode the whole body in one try so a body-build failure (e.g. a
    // serialization error) is logged and `send` returns null instead of
    // throwing out to the host app.
    val bodyJson =
      try {
        val createdAtMs = currentTimeMillis()
        val deviceContext = buildDeviceContext()
        val threadDump =
          if (CrashConsentPolicy.isCrashConsented(consentCategories)) {
            // A blank dump becomes null, so the threadDump field is left out of the JSON rather
            // than sent empty.
            captureThreadDump().ifBlank { null }
          } else {
            null
          }
        val body =
          StartTaskBody(
            taskId = taskId,
            createdAtMs = createdAtMs,
            screen = screen,
            appVersion = appVersion,
            descriptionText = description,
            annotations = annotations,
            hasScreenshot = screenshotPaths.isNotEmpty(),
            hasAudio = audioPath != null,
            hasVideo = videoPath != null,
            hasEvents = timelineSnapshotJson != null,
            deviceContext = deviceContext,
            keyPositionsMs = keyPositionsMs,
            threadDump = threadDump,
            consentCategories = consentCategories,
          )
        json.encodeToString(StartTaskBody.serializer(), body)
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        logWarning(TAG, "Failed to encode report for task $taskId: ${t::class.simpleName}: ${t.message}")
        return null
      }

    // Upload the report and its file parts one after another on the send scope.
    sendScope.launch {
      // Screenshot file names follow list order, so index 0 of screenshotPaths gets
      // screenshotFileName(0).
      val screenshotParts =
        screenshotPaths.mapIndexed { index, path ->
          DebugFeedbackFiles.screenshotFileName(index) to path
        }

      val delivered =
        sendReportSequentially(
          plugin = plugin,
          taskId = taskId,
          bodyJson = bodyJson,
          screenshotRemoteAndLocalPaths = screenshotParts,
          audioPath = audioPath,
          audioRemotePath = "audio.m4a",
          videoPath = videoPath,
          videoRemotePath = "video.mp4",
          timelineSnapshotJson = timelineSnapshotJson,
          extraFiles = extraFiles,
        )
      // The listener runs strictly after the report send above.
      // A callback failure must never crash the send scope —
      // surface it as a warning instead.
      try {
        onDelivered?.invoke(delivered)
      } catch (t: Throwable) {
        logWarning(TAG, "onDelivered callback failed for task $taskId: ${t.message}")
      }
    }

    // The task id is returned as soon as the upload is queued. It does not mean the report was
    // delivered; only onDelivered reports that.
    return taskId
  }
}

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
