package io.telvetor.sdk.debugfeedback.internal

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin

// Voice-to-text for the debug-feedback UI, delegated to the debug-feedback plugin.
internal object VoiceTranscriber {

  /**
   * Asks the debug-feedback plugin to transcribe the recording at [audioPath],
   * using a freshly generated task id for the request.
   *
   * @param audioPath Path of the recorded audio file.
   * @return The transcript returned by the plugin.
   * @throws IllegalStateException if Telvetor or its debug-feedback plugin is not available.
   */
  suspend fun transcribe(audioPath: String): String? {
    val sdk = checkNotNull(Telvetor.instance) { "Telvetor not initialised" }
    // A missing plugin throws IllegalStateException with the same message as a missing SDK.
    val plugin = checkNotNull(
      sdk.getPlugin(TelvetorDebugFeedbackPlugin::class)
    ) { "Telvetor not initialised" }
    // A new task id is generated on every call, so repeated calls for the same file are separate
    // requests.
    return plugin.requestVoiceTranscript(audioPath, generateTaskId())
  }

}
