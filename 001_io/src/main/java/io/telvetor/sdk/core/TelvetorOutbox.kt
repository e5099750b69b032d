package io.telvetor.sdk.core

import io.telvetor.sdk.TelvetorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A plugin's messages, sent by one coroutine in the order they were queued, so a later message
 * never overtakes an earlier one; a message that could not be sent is logged and dropped.
 */
internal class TelvetorOutbox(private val sender: TelvetorMessageSender, private val plugin: String) {
    private val messages = Channel<Pair<String, String>>(Channel.UNLIMITED)

    init {
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            for ((method, body) in messages) {
                runCatching { sender.send(plugin, method, body) }
                    .onFailure { TelvetorLogger.logError("$plugin $method not sent", it) }
            }
        }
    }

    fun send(method: String, body: String) {
        messages.trySend(method to body)
    }
}
