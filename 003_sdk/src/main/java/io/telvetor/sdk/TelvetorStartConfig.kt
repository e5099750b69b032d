/*
 * Holds the toggles and configuration lambdas that Telvetor.start reads from a fresh instance:
 * each boolean decides whether one plugin is installed, and a stored lambda runs inside that
 * plugin's install block only when its toggle is true.
 */
package io.telvetor.sdk

import io.telvetor.sdk.database.core.TelvetorDatabaseConfig
import io.telvetor.sdk.crashreporter.TelvetorCrashReporterConfig
import io.telvetor.sdk.plugins.deeplinks.TelvetorDeeplinksConfig

/** Mutable configuration surface for [Telvetor.Companion.start]. */
class TelvetorStartConfig {
    var overlay: OverlayMode = OverlayMode.BUBBLE
    /**
     * Used only when overlay is BUBBLE and the built debug feedback config is enabled.
     */
    var registerHomeScreenShortcut: Boolean = true

    var analytics: Boolean = true
    var crashReporter: Boolean = true
    var device: Boolean = true
    var network: Boolean = true
    var debugFeedback: Boolean = true

    var deeplinks: Boolean = true
    var database: Boolean = true
    var logs: Boolean = true
    var files: Boolean = true
    var preferences: Boolean = true
    var dashboard: Boolean = true
    var performance: Boolean = true

    internal var crashReporterConfigure: (TelvetorCrashReporterConfig.() -> Unit)? = null
    internal var databaseConfigure: (TelvetorDatabaseConfig.() -> Unit)? = null
    internal var deeplinksConfigure: (TelvetorDeeplinksConfig.() -> Unit)? = null
    internal var debugFeedbackBuilder: DebugFeedbackConfigBuilder = DebugFeedbackConfigBuilder()

    /**
     * Replaces any earlier lambda, so only the last call's settings reach the crash reporter.
     */
    fun crashReporter(configure: TelvetorCrashReporterConfig.() -> Unit) {
        crashReporterConfigure = configure
    }

    fun database(configure: TelvetorDatabaseConfig.() -> Unit) {
        databaseConfigure = configure
    }

    fun deeplinks(configure: TelvetorDeeplinksConfig.() -> Unit) {
        deeplinksConfigure = configure
    }

    /**
     * Unlike the other three, this applies configure at once to the shared builder, so repeated
     * calls add up.
     */
    fun debugFeedback(configure: DebugFeedbackConfigBuilder.() -> Unit) {
        debugFeedbackBuilder.configure()
    }
}
