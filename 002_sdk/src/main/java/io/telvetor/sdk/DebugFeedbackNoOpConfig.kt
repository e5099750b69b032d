/*
 * Stores debug-feedback settings as plain mutable properties, with defaults capping the timeline
 * at 200 events and 60 seconds.
 */
package io.telvetor.sdk

public class DebugFeedbackNoOpConfig {
    public var enabled: Boolean = true
    public var screenNameProvider: (() -> String?)? = null
    public var collectTimeline: Boolean = true
    public var timelineMaxEvents: Int = 200
    public var timelineMaxAgeSeconds: Int = 60
    public var appVersion: String? = null
}
