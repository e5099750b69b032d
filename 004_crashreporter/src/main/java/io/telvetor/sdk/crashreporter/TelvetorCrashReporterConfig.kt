package io.telvetor.sdk.crashreporter

import io.telvetor.sdk.TelvetorPluginConfig

/**
 * Configuration for TelvetorCrashReporter.
 */
class TelvetorCrashReporterConfig : TelvetorPluginConfig {

    /**
     * Whether fatal errors should be caught.
     */
    var catchFatalErrors: Boolean = true
}
