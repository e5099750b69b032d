/*
 * Collects start options as mutable properties, every feature flag defaulting to true. The nested
 * block functions return without running their lambdas, so settings written inside them are lost.
 */
package io.telvetor.sdk

public class TelvetorStartConfig {
    public var overlay: OverlayMode = OverlayMode.BUBBLE
    public var registerHomeScreenShortcut: Boolean = true

    // Feature flags (ignored by no-op implementation)
    public var analytics: Boolean = true
    /**
     * This Boolean property and the crashReporter(configure) function share a name, and Kotlin
     * picks one by call form, so both crashReporter = false and crashReporter { } compile.
     */
    public var crashReporter: Boolean = true
    public var device: Boolean = true
    public var network: Boolean = true
    public var debugFeedback: Boolean = true
    public var deeplinks: Boolean = true
    public var database: Boolean = true
    public var logs: Boolean = true
    public var files: Boolean = true
    public var preferences: Boolean = true
    public var dashboard: Boolean = true
    public var performance: Boolean = true

    // Nested config blocks (ignored by no-op implementation)
    public fun crashReporter(configure: CrashReporterNoOpConfig.() -> Unit) { }
    public fun debugFeedback(configure: DebugFeedbackNoOpConfig.() -> Unit) { }
    public fun deeplinks(configure: DeeplinksNoOpConfig.() -> Unit) { }
    public fun database(configure: DatabaseNoOpConfig.() -> Unit) { }
}
