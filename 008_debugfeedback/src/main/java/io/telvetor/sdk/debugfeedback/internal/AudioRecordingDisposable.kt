/*
 * Cancels an in-progress audio recording when the Compose effect owning this result leaves
 * composition.
 */
package io.telvetor.sdk.debugfeedback.internal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class AudioRecordingDisposable(
    private val audioRecorder: AudioRecorderHelper,
    private val isRecordingState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Checks the shared flag first, so disposal after recording has ended makes no cancel
        // call.
        if (isRecordingState.value) audioRecorder.cancel()
    }
}
