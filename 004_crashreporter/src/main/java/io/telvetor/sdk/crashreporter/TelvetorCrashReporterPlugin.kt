package io.telvetor.sdk.crashreporter

import io.telvetor.sdk.TelvetorPlugin

/**
 * The internal API to the Telvetor crash reporter.
 */
interface TelvetorCrashReporterPlugin : TelvetorPlugin {
    /**
     * Sets up the crash handler.
     */
    fun setupCrashHandler()
}
