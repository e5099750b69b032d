package io.telvetor.sdk.plugins.device

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorEncoding
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.dsl.TelvetorMarker

object TelvetorDevice : TelvetorPluginFactory<TelvetorDeviceConfig, TelvetorDevicePlugin> {
    override val name: String
        get() = "Device"
    override val pluginId: String
        get() = "device"

    override fun createConfig(context: TelvetorContext): TelvetorDeviceConfig {
        return TelvetorDeviceConfig()
    }

    override fun install(
        pluginConfig: TelvetorDeviceConfig,
        telvetorConfig: TelvetorConfig,
    ): TelvetorDevicePlugin {
        return TelvetorDevicePluginImpl(
            telvetorConfig.client,
            telvetorConfig.context,
        )
    }

    @TelvetorMarker
    override fun createEncoding(): TelvetorEncoding {
        // Keeps the inherited encoding unchanged.
        return super.createEncoding()
    }
}
