/*
 * Acts as the crash reporting plugin factory: each context gets a new default config, and install
 * returns a plugin whose hooks all do nothing.
 */
package io.telvetor.sdk.crashreporter

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorEncoding
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.dsl.TelvetorMarker

object TelvetorCrashReporter : TelvetorPluginFactory<TelvetorCrashReporterConfig, TelvetorCrashReporterPlugin> {

    override val name: String = "CrashReporter"
    override val pluginId: String = "Analytics"

    override fun createConfig(context: TelvetorContext): TelvetorCrashReporterConfig {
        return TelvetorCrashReporterConfig()
    }

    override fun install(
        pluginConfig: TelvetorCrashReporterConfig,
        telvetorConfig: TelvetorConfig
    ): TelvetorCrashReporterPlugin {
        // Both arguments are ignored, so catchFatalErrors has no effect on the result.
        return TelvetorCrashReporterNoOpImpl()
    }

    @TelvetorMarker
    override fun createEncoding(): TelvetorEncoding {
        // Keeps the inherited encoding; the override only adds the marker annotation.
        return super.createEncoding()
    }
}
