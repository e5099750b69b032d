package io.telvetor.sdk

import android.app.Activity

import io.telvetor.sdk.database.core.TelvetorDatabase
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.network.core.TelvetorNetwork
import io.telvetor.sdk.plugins.analytics.TelvetorAnalytics
import io.telvetor.sdk.crashreporter.TelvetorCrashReporter
import io.telvetor.sdk.plugins.dashboard.TelvetorDashboard
import io.telvetor.sdk.plugins.debugfeedback.TelvetorDebugFeedback
import io.telvetor.sdk.plugins.deeplinks.TelvetorDeeplinks
import io.telvetor.sdk.plugins.device.TelvetorDevice
import io.telvetor.sdk.plugins.files.TelvetorFiles
import io.telvetor.sdk.plugins.logs.TelvetorLogs
import io.telvetor.sdk.plugins.performance.TelvetorPerformance
import io.telvetor.sdk.plugins.sharedprefs.TelvetorPreferences
import io.telvetor.sdk.transport.webrtc.WebRtcTransport

/**
 * One-call convenience entrypoint for installing TelveTor runtime plugins.
 * The provided Activity is used for debug feedback initialization and overlay hosting.
 */
fun Telvetor.Companion.start(
    activity: Activity,
    configure: TelvetorStartConfig.() -> Unit = {},
) {
    // The whole configure block runs before any plugin is installed, so the order of settings
    // inside it does not matter.
    val config = TelvetorStartConfig().apply(configure)
    // A later start in the same process (the activity created again) keeps the running SDK, its
    // plugins and its pairing.
    if (Telvetor.instance == null) startTelvetor(TelvetorContext(activity)) {
        webRtcTransport = WebRtcTransportAdapter(WebRtcTransport())

        // Core toggles
        if (config.debugFeedback) install(TelvetorDebugFeedback)
        if (config.analytics) install(TelvetorAnalytics)
        // A null configure lambda leaves the plugin's defaults untouched.
        if (config.crashReporter) install(TelvetorCrashReporter) { config.crashReporterConfigure?.invoke(this) }
        if (config.device) install(TelvetorDevice)
        if (config.network) install(TelvetorNetwork)

        // Convenience toggles
        if (config.deeplinks) install(TelvetorDeeplinks) { config.deeplinksConfigure?.invoke(this) }
        if (config.database) install(TelvetorDatabase) { config.databaseConfigure?.invoke(this) }
        if (config.logs) install(TelvetorLogs)
        if (config.files) install(TelvetorFiles)
        if (config.preferences) install(TelvetorPreferences)
        if (config.dashboard) install(TelvetorDashboard)
        if (config.performance) install(TelvetorPerformance)
    }

    // Debug feedback SDK setup and overlay.
    if (config.debugFeedback) {
        // Runs after startTelvetor returns, so every runtime plugin is installed before the debug
        // feedback SDK is initialized.
        val dfConfig = config.debugFeedbackBuilder.build()
        TelvetorDebugFeedbackSdk.init(activity, dfConfig)
        when (config.overlay) {
            OverlayMode.BUBBLE -> {
                TelvetorDebugFeedbackSdk.startOverlay(activity)
                // Needs both this flag and the builder's enabled flag. With debugFeedback true but
                // enabled false, init and the bubble overlay still run, but no shortcut is
                // registered.
                if (config.registerHomeScreenShortcut && dfConfig.enabled) {
                    TelvetorDebugFeedbackSdk.registerHomeScreenShortcut(activity)
                }
            }
            // Neither mode starts an overlay or registers a shortcut here.
            OverlayMode.FAB, OverlayMode.NONE -> Unit
        }
    }
}
