package io.telvetor.sdk

import io.telvetor.sdk.debugfeedback.DebugFeedbackConfig

/**
 * Mutable debug feedback configuration used by [TelvetorStartConfig].
 */
class DebugFeedbackConfigBuilder {
    /**
     * Whether debug feedback is enabled.
     */
    var enabled: Boolean = true

    /**
     * Optional provider for the current screen name.
     */
    var screenNameProvider: (() -> String)? = null

    /**
     * Whether to collect a timeline of recent events.
     */
    var collectTimeline: Boolean = true

    /**
     * Maximum number of timeline events retained.
     */
    var timelineMaxEvents: Int = 200

    /**
     * Maximum age of retained timeline events, in seconds.
     */
    var timelineMaxAgeSeconds: Int = 60

    /**
     * Optional app version passed to debug feedback.
     */
    var appVersion: String? = null

    /**
     * Captures the current values, so later changes to this builder do not reach the returned
     * config. No range check happens here, so zero or negative timeline limits pass through as
     * set.
     */
    internal fun build() = DebugFeedbackConfig(
        enabled = enabled,
        screenNameProvider = screenNameProvider,
        collectTimeline = collectTimeline,
        timelineMaxEvents = timelineMaxEvents,
        timelineMaxAgeSeconds = timelineMaxAgeSeconds,
        appVersion = appVersion,
    )
}
