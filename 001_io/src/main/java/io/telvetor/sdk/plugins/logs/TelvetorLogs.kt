/*
 * Keeps a bounded in-memory tail of the app's log lines and forwards each line through a
 * TelvetorOutbox under the method "log". maxLines is read once at install, so changing the config
 * afterwards does not affect a plugin that is already installed. log and recentLines lock the same
 * deque, so lines logged from several threads keep one order, and a snapshot never sees a trim
 * halfway done.
 */
package io.telvetor.sdk.plugins.logs

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.core.TelvetorOutbox

object TelvetorLogs : TelvetorPluginFactory<TelvetorLogsConfig, TelvetorLogsPlugin> {
    override val name: String = "Logs"
    override val pluginId: String = "logs"

    override fun createConfig(context: TelvetorContext) = TelvetorLogsConfig()

    override fun install(pluginConfig: TelvetorLogsConfig, telvetorConfig: TelvetorConfig): TelvetorLogsPlugin =
        TelvetorLogsPlugin(telvetorConfig.client, pluginConfig.maxLines)
}

class TelvetorLogsConfig : TelvetorPluginConfig {
    /** How many recent lines the plugin keeps for reports. */
    var maxLines: Int = 500
}

/** Keeps the recent lines the app logs through [log] and sends each to the desktop. */
class TelvetorLogsPlugin internal constructor(
    private val sender: TelvetorMessageSender,
    private val maxLines: Int,
) : TelvetorPlugin {
    override val key: String = "logs"

    private val outbox = TelvetorOutbox(sender, key)
    private val lines = ArrayDeque<String>()

    fun log(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            // Drops the oldest lines until at most maxLines remain. For example, with maxLines 2,
            // logging a, b and c leaves b and c; with maxLines 0 no line is kept.
            while (lines.size > maxLines) lines.removeFirst()
        }
        // Sending happens after the lock is released, and a line is still sent even if the trim
        // has already dropped it.
        outbox.send("log", line)
    }

    /** The kept lines, oldest first. */
    fun recentLines(): List<String> = synchronized(lines) { lines.toList() }

    override suspend fun onConnectedToServer() {}

    override suspend fun onMessageReceived(method: String, body: String) {}
}
