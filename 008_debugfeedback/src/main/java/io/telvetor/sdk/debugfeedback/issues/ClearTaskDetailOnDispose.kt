package io.telvetor.sdk.debugfeedback.issues

import androidx.compose.runtime.DisposableEffectResult
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedbackPlugin

/** Clears the plugin's task detail when the effect leaves composition. */
internal class ClearTaskDetailOnDispose(private val plugin: TelvetorDebugFeedbackPlugin?) : DisposableEffectResult {
    /**
     * A null plugin makes disposal a no-op.
     */
    override fun dispose() { plugin?.clearTaskDetail() }
}
