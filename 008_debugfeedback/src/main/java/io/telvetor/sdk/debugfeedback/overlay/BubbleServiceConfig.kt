package io.telvetor.sdk.debugfeedback.overlay

/**
 * Configuration for [BaseBubbleService].
 */
data class BubbleServiceConfig(
    /** Notification channel ID used for the foreground notification. */
    val channelId: String,

    /** Notification ID for the foreground service notification. */
    val notificationId: Int,

    /** Title shown in the foreground notification. */
    val notificationTitle: String,

    /** Body text shown in the foreground notification. */
    val notificationText: String,

    /** Resource ID of the small icon shown in the status bar. */
    val notificationIcon: Int = android.R.drawable.ic_dialog_info,

    /** Background color of the bubble when idle. */
    val bubbleIdleColor: Int = 0xFF22C55E.toInt(),

    /** Emoji for the idle bubble. */
    val bubbleIdleEmoji: String = "🐞",

    /** Whether a tap on the bubble while recording stops the recording. */
    val tapWhileRecordingStops: Boolean = false,
)
