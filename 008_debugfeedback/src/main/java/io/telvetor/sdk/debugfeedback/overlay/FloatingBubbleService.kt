/*
 * Runs the floating debug bubble as a foreground service by filling in the BaseBubbleService hooks
 * with its notification and bubble settings, its activity-based screenshot and recording
 * strategies, and its action strings. Other code controls it through the companion's start,
 * openMenu and stop, and each of these sends the service an intent that carries a single action.
 * When a start action arrives and RecordingSession has no current recorder, any leftover recording
 * state in the bubble is cleared. Screenshots saved to a file open AnnotationActivity for that
 * task and path.
 */
package io.telvetor.sdk.debugfeedback.overlay

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import io.telvetor.sdk.debugfeedback.video.RecordingSession

class FloatingBubbleService : BaseBubbleService() {

    override fun createConfig() = BubbleServiceConfig(
        channelId = CHANNEL_ID,
        notificationId = NOTIFICATION_ID,
        notificationTitle = "Telvetor Debug Bubble",
        notificationText = "Tap to interact",
        notificationIcon = android.R.drawable.ic_dialog_info,
        bubbleIdleColor = 0xFF22C55E.toInt(),
        bubbleIdleEmoji = "\uD83D\uDC1E",
    )

    override fun createScreenshotStrategy(): ScreenshotStrategy =
        ActivityScreenshotStrategy()

    override fun createRecordingStrategy(): RecordingStrategy =
        ActivityRecordingStrategy()

    override fun onRecordingCompleted(videoPath: String) {
    }

    override fun onScreenshotCaptured(result: ScreenshotResult) {
        when (result) {
            is ScreenshotResult.FilePath -> {
                AnnotationActivity.launch(
                    context = this,
                    taskId = result.taskId,
                    screenshotPath = result.path,
                )
            }
            is ScreenshotResult.Bytes -> {
                // Byte results open no annotation screen; the user only sees a short confirmation.
                Toast.makeText(this, "Screenshot captured", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun actionStart() = ACTION_START

    override fun actionStop() = ACTION_STOP

    override fun onServiceStartAction(intent: Intent) {
        // No active recorder: reset any stale recording state in the bubble
        if (RecordingSession.currentRecorder() == null) {
            setRecording(false)
            setRecordingSeconds(0)
            stopTimer()
        }
    }

    override fun stopRecording() {
        // This subclass hook runs before the base class stops the recording.
        onRecordingStopped()
        super.stopRecording()
    }

    companion object {
        private const val CHANNEL_ID = "telvetor_debug_feedback_overlay"
        private const val NOTIFICATION_ID = 9375

        private const val ACTION_START = "io.telvetor.sdk.debugfeedback.overlay.START"
        private const val ACTION_STOP = "io.telvetor.sdk.debugfeedback.overlay.STOP"

        fun start(context: Context) {
            val intent = Intent(context, FloatingBubbleService::class.java).apply {
                action = ACTION_START
            }
            // Android O and later require startForegroundService here, and the service must then
            // call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Opens the bubble menu of the running service. */
        fun openMenu(context: Context) {
            val intent = Intent(context, FloatingBubbleService::class.java).apply {
                action = ACTION_OPEN_MENU
            }
            // Plain startService is enough because this only targets a service that is already
            // running.
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, FloatingBubbleService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }
}
