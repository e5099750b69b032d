package io.telvetor.sdk.debugfeedback

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * Host-facing entry points for the debug feedback overlay SDK.
 *
 * In this build every entry point is a no-op.
 */
object TelvetorDebugFeedbackSdk {
    /**
     * Enables the feedback SDK for the current process.
     *
     * This implementation does nothing.
     */
    fun init(activity: Activity, config: DebugFeedbackConfig = DebugFeedbackConfig()) {}

    /**
     * Updates runtime configuration after [init] has already been called.
     */
    fun updateConfig(config: DebugFeedbackConfig) {}

    /**
     * Starts the feedback overlay directly; always reports that no overlay was started.
     */
    fun startOverlay(activity: Activity): Boolean = false

    /**
     * Registers a home screen shortcut.
     */
    fun registerHomeScreenShortcut(activity: Activity) {}

    /**
     * Composable overlay entry point; renders nothing.
     */
    @Composable
    fun Overlay() {}
}
