package io.telvetor.sdk.debugfeedback

/** Settings of the debug feedback SDK, as `TelvetorDebugFeedbackSdk.init` takes them. */
data class DebugFeedbackConfig(
    val enabled: Boolean = true,
    val screenNameProvider: (() -> String?)? = null,
    val collectTimeline: Boolean = true,
    val timelineMaxEvents: Int = 200,
    val timelineMaxAgeSeconds: Int = 60,
    val appVersion: String? = null,
)
