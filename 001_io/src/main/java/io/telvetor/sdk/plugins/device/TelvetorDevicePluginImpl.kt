package io.telvetor.sdk.plugins.device

import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.core.TelvetorMessageSender

class TelvetorDevicePluginImpl(
    private var sender: TelvetorMessageSender,
    private val context: TelvetorContext,
) : TelvetorPlugin, TelvetorDevicePlugin {
    override val key: String
        get() = "DEVICE"

    override fun registerWithSerial(serial: String) {}

    override suspend fun onMessageReceived(method: String, body: String) {
        // Methods other than these two are ignored without error. Neither handler reads body; each
        // gets only the context.
        when (method) {
            "getAppIcon" -> getAppIconBase64(context)
            "restartApp" -> restartApp(context)
        }
    }

    override suspend fun onConnectedToServer() {
    }
}
