/*
 * Installs a plugin that keeps a bounded history of the app's analytics events and passes each one
 * to the desktop. logEvent stamps the event with the current time and appends it to a deque,
 * trimming the deque to maxEvents under a lock. It then queues the event on the outbox as
 * logEvent. snapshot copies the deque under the same lock and encodes the copy. Messages from the
 * desktop are ignored.
 */
package io.telvetor.sdk.plugins.analytics

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.core.TelvetorEncoder
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.core.TelvetorOutbox
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

object TelvetorAnalytics : TelvetorPluginFactory<TelvetorAnalyticsConfig, TelvetorAnalyticsPlugin> {
    override val name: String = "Analytics"
    override val pluginId: String = "analytics"

    override fun createConfig(context: TelvetorContext) = TelvetorAnalyticsConfig()

    override fun install(pluginConfig: TelvetorAnalyticsConfig, telvetorConfig: TelvetorConfig): TelvetorAnalyticsPlugin =
        TelvetorAnalyticsPlugin(telvetorConfig.client, pluginConfig.maxEvents)
}

class TelvetorAnalyticsConfig : TelvetorPluginConfig {
    /** How many recent events the plugin keeps for reports. */
    var maxEvents: Int = 200
}

@Serializable
data class TelvetorAnalyticsEvent(val name: String, val properties: Map<String, String>, val timestamp: Long)

/** Keeps the app's recent analytics events and sends each to the desktop. */
class TelvetorAnalyticsPlugin internal constructor(
    private val sender: TelvetorMessageSender,
    private val maxEvents: Int,
) : TelvetorPlugin {
    override val key: String = "analytics"

    /**
     * Events reach the desktop in the order logEvent queued them, even when callers are on
     * different threads.
     */
    private val outbox = TelvetorOutbox(sender, key)
    private val events = ArrayDeque<TelvetorAnalyticsEvent>()

    fun logEvent(name: String, properties: Map<String, String> = emptyMap()) {
        val event = TelvetorAnalyticsEvent(name, properties, System.currentTimeMillis())
        synchronized(events) {
            events.addLast(event)
            // Example: with maxEvents 200, adding the 201st event drops the oldest; with 0,
            // nothing is kept.
            while (events.size > maxEvents) events.removeFirst()
        }
        // Sent after the lock is released, and sent even when trimming already dropped it from the
        // history.
        outbox.send("logEvent", TelvetorEncoder.json.encodeToString(TelvetorAnalyticsEvent.serializer(), event))
    }

    /** The kept events as a JSON array, oldest first. */
    fun snapshot(): String = TelvetorEncoder.json.encodeToString(
        ListSerializer(TelvetorAnalyticsEvent.serializer()),
        synchronized(events) { events.toList() },
    )

    override suspend fun onConnectedToServer() {}

    override suspend fun onMessageReceived(method: String, body: String) {}
}
