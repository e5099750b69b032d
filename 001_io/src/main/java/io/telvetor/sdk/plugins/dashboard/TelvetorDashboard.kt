/*
 * Factory object for the Dashboard plugin. createConfig returns an empty TelvetorDashboardConfig,
 * which install ignores; install instead builds TelvetorDashboardPluginImpl from the client in the
 * shared TelvetorConfig.
 */
package io.telvetor.sdk.plugins.dashboard

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorEncoding
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.dsl.TelvetorMarker

object TelvetorDashboard : TelvetorPluginFactory<TelvetorDashboardConfig, TelvetorDashboardPlugin> {

    override val name: String = "Dashboard"

    override val pluginId: String = "Dashboard"

    override fun createConfig(context: TelvetorContext): TelvetorDashboardConfig {
        return TelvetorDashboardConfig()
    }

    override fun install(
        pluginConfig: TelvetorDashboardConfig,
        telvetorConfig: TelvetorConfig
    ): TelvetorDashboardPlugin {
        return TelvetorDashboardPluginImpl(
            telvetorConfig.client
        )
    }

    @TelvetorMarker
    override fun createEncoding(): TelvetorEncoding {
        // Adds no behaviour of its own; the result comes from the TelvetorPluginFactory default.
        return super.createEncoding()
    }

}
