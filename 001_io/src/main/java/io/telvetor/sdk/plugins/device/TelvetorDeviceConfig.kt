package io.telvetor.sdk.plugins.device

import io.telvetor.sdk.TelvetorPluginConfig

/**
 * Has no settings. install reads only the client and context from TelvetorConfig.
 */
class TelvetorDeviceConfig : TelvetorPluginConfig {
}
