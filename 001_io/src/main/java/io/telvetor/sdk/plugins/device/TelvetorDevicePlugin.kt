package io.telvetor.sdk.plugins.device

import io.telvetor.sdk.TelvetorPlugin

/**
 * Device operations available to callers beyond the common TelvetorPlugin members.
 */
interface TelvetorDevicePlugin : TelvetorPlugin {

    fun registerWithSerial(serial: String)
}
