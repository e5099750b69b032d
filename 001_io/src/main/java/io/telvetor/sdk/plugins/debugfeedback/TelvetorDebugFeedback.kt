package io.telvetor.sdk.plugins.debugfeedback

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPluginFactory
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
     * The SupervisorJob keeps one failed coroutine from cancelling the rest of this IO scope.
     */
    override fun install(
        pluginConfig: TelvetorDebugFeedbackConfig,
        telvetorConfig: TelvetorConfig,
    ): TelvetorDebugFeedbackPlugin =
        TelvetorDebugFeedbackPluginImpl(
            sender = telvetorConfig.client,
            fileSender = telvetorConfig.client,
            coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        )
}
