package io.telvetor.sdk.plugins.debugfeedback

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.core.TelvetorFileSender
import io.telvetor.sdk.core.TelvetorMessageSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Factory for the debug-feedback plugin. The SDK client serves as both the message
 * sender and the file sender of the installed plugin.
 */
object TelvetorDebugFeedback :
    TelvetorPluginFactory<TelvetorDebugFeedbackConfig, TelvetorDebugFeedbackPlugin> {
    override val name: String = "DebugFeedback"
    override val pluginId: String = "debugFeedback"

    override fun createConfig(context: TelvetorContext): TelvetorDebugFeedbackConfig =
        TelvetorDebugFeedbackConfig()

    /**
     * The client must implement both sender interfaces, or these casts throw ClassCastException at
     * install. The SupervisorJob keeps one failed coroutine from cancelling the rest of this IO
     * scope.
     */
    override fun install(
        pluginConfig: TelvetorDebugFeedbackConfig,
        telvetorConfig: TelvetorConfig,
    ): TelvetorDebugFeedbackPlugin =
        TelvetorDebugFeedbackPluginImpl(
            sender = telvetorConfig.client as TelvetorMessageSender,
            fileSender = telvetorConfig.client as TelvetorFileSender,
            coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        )
}
