package io.telvetor.sdk.plugins.device

import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorLogger
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.plugins.device.model.fromdevice.RegisterDeviceDataModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TelvetorDevicePluginImpl(
    private val sender: TelvetorMessageSender,
    private val context: TelvetorContext,
) : TelvetorDevicePlugin {
    override val key: String
        get() = "DEVICE"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun registerWithSerial(serial: String) {
        scope.launch {
            runCatching { sender.send(key, "registerDevice", RegisterDeviceDataModel(serial).toJson()) }
                .onFailure { TelvetorLogger.logError("registerDevice not sent", it) }
        }
    }

    override suspend fun onMessageReceived(method: String, body: String) {
        // Methods other than these two are ignored without error. Neither handler reads body; each
        // gets only the context.
        when (method) {
            "getAppIcon" -> sender.send(key, "appIcon", getAppIconBase64(context))
            "restartApp" -> restartApp(context)
        }
    }

    override suspend fun onConnectedToServer() {
    }
}
