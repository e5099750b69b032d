package io.telvetor.sdk.debugfeedback.overlay

import android.app.Service

import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.internal.ScreenshotCapture
import io.telvetor.sdk.debugfeedback.internal.generateTaskId

/**
 * [ScreenshotStrategy] that captures the current foreground **Activity** using
 * [ScreenshotCapture.capture]. Uses [TelvetorDebugFeedbackSdk.currentActivity]; returns null
 * when there is no current Activity or the capture produced no file.
 */
class ActivityScreenshotStrategy : ScreenshotStrategy {

    /**
     * @param service unused — kept for [ScreenshotStrategy] interface conformance.
     */
    override suspend fun capture(service: Service): ScreenshotResult? {
        val activity = TelvetorDebugFeedbackSdk.currentActivity() ?: return null
        // The same id is passed to the capture and returned with the file path.
        val taskId = generateTaskId()
        val file = ScreenshotCapture.capture(activity, taskId) ?: return null
        return ScreenshotResult.FilePath(file.absolutePath, taskId)
    }
}
