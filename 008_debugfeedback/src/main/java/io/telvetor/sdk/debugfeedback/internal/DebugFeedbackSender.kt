package io.telvetor.sdk.debugfeedback.internal

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.consent.CollectedFile
import io.telvetor.sdk.debugfeedback.consent.CrashConsentPolicy
import io.telvetor.sdk.plugins.debugfeedback.DebugFeedbackFiles
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin
import java.util.concurrent.CancellationException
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
        val receivedAtMs = currentTimeMillis()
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
            receivedAtMs = receivedAtMs,
            screen = screen,
            appVersion = appVersion,
            description = description,
            annotations = annotations,
            screenshotRecorded = screenshotPaths.isNotEmpty(),
            audioRecorded = audioPath != null,
            videoRecorded = videoPath != null,
            timelineRecorded = timelineSnapshotJson != null,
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
          screenshotParts = screenshotParts,
          audioPath = audioPath,
          audioFilename = "audio.m4a",
          videoPath = videoPath,
          videoFilename = "video.mp4",
          timelineSnapshotJson = timelineSnapshotJson,
          dataCollectorFiles = extraFiles,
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
