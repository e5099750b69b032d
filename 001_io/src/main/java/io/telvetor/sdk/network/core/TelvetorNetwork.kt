package io.telvetor.sdk.network.core

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory

object TelvetorNetwork : TelvetorPluginFactory<TelvetorNetworkConfig, TelvetorNetworkPlugin> {
    override val name: String = "Network"
    override val pluginId: String = "network"

    override fun createConfig(context: TelvetorContext) = TelvetorNetworkConfig()

    override fun install(pluginConfig: TelvetorNetworkConfig, telvetorConfig: TelvetorConfig): TelvetorNetworkPlugin =
        TelvetorNetworkPlugin(telvetorConfig.client, pluginConfig)
}

class TelvetorNetworkConfig : TelvetorPluginConfig {
    /** How many recent calls the plugin keeps for reports. */
    var maxCalls: Int = 200

    /** Whether image response bytes are sent to the desktop (Base64) at all. */
    var captureImageBytes: Boolean = true

    /** Image responses larger than this many bytes are logged without their bytes. */
    var maxImageBytesSize: Long = 1_000_000L
}

/** The installed network plugin; throws when none is installed. */
fun getNetworkPlugin(telvetor: Telvetor.Companion): TelvetorNetworkPlugin = telvetor.getNetworkPlugin()

/** The installed network plugin; throws when none is installed. */
@JvmName("getNetworkPluginOf")
fun Telvetor.Companion.getNetworkPlugin(): TelvetorNetworkPlugin =
    checkNotNull(instance?.getPlugin(TelvetorNetworkPlugin::class)) { "Telvetor network plugin is not installed" }
