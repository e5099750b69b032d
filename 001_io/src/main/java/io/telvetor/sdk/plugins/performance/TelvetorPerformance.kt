/*
 * Registers a Performance plugin under the key "performance". Its config holds no settings,
 * install returns a new plugin that ignores the config, and both the connect and message callbacks
 * do nothing.
 */
package io.telvetor.sdk.plugins.performance

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory

/** Installs under its id; no desktop message is handled yet. */
object TelvetorPerformance : TelvetorPluginFactory<TelvetorPerformanceConfig, TelvetorPerformancePlugin> {
    override val name: String = "Performance"
    override val pluginId: String = "performance"

    override fun createConfig(context: TelvetorContext) = TelvetorPerformanceConfig()

    override fun install(pluginConfig: TelvetorPerformanceConfig, telvetorConfig: TelvetorConfig) = TelvetorPerformancePlugin()
}

class TelvetorPerformanceConfig : TelvetorPluginConfig

class TelvetorPerformancePlugin internal constructor() : TelvetorPlugin {
    override val key: String = "performance"

    override suspend fun onConnectedToServer() {}

    /**
     * Every method the desktop sends, with any body, is dropped here.
     */
    override suspend fun onMessageReceived(method: String, body: String) {}
}
