package io.telvetor.sdk.database.core

import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.core.TelvetorOutbox
import io.telvetor.sdk.plugins.database.model.fromdevice.DatabaseExecuteSqlResponse
import io.telvetor.sdk.plugins.database.model.fromdevice.DatabaseQueryLogModel
import io.telvetor.sdk.plugins.database.model.fromdevice.toJson
import io.telvetor.sdk.plugins.database.model.todevice.DatabaseQueryMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lets the desktop list the databases (`getDatabases`, answered with `databases`: `[{id, displayName}]`)
 * and run a [DatabaseQueryMessage] on one of them (`query`, answered with `queryResult`:
 * `{requestId, result}`, result being the response's `toJson()`). Queries the app logs go out as `queryLog`.
 */
class TelvetorDatabasePlugin internal constructor(
    private val sender: TelvetorMessageSender,
    private val providers: List<TelvetorDatabaseProvider>,
) : TelvetorPlugin {
    override val key: String = "database"

    /** Query logs go out in the order they were logged. */
    private val outbox = TelvetorOutbox(sender, key)

    override suspend fun onConnectedToServer() = sendDatabases()

    override suspend fun onMessageReceived(method: String, body: String) {
        when (method) {
            "getDatabases" -> sendDatabases()
            "query" -> {
                val message = DatabaseQueryMessage.fromJson(body) ?: return
                val result = providers.flatMap { it.databases() }.firstOrNull { it.id == message.database }
                    ?.executeQuery(message.query)
                    ?: DatabaseExecuteSqlResponse.Error("no database ${message.database}", message.query)
                val reply = buildJsonObject {
                    put("requestId", message.requestId)
                    put("result", Json.parseToJsonElement(result.toJson()))
                }
                sender.send(key, "queryResult", reply.toString())
            }
        }
    }

    /** Sends one query the app ran on [dbName] to the desktop; dropped (and logged) when not paired. */
    fun logQuery(dbName: String, sqlQuery: String, bindArgs: List<Any?>) {
        val log = DatabaseQueryLogModel(dbName, sqlQuery, bindArgs.map { it.toString() }, System.currentTimeMillis())
        outbox.send("queryLog", log.toJson())
    }

    private suspend fun sendDatabases() {
        val list = buildJsonArray {
            providers.flatMap { it.databases() }.forEach { database ->
                add(buildJsonObject {
                    put("id", database.id)
                    put("displayName", database.displayName)
                })
            }
        }
        sender.send(key, "databases", list.toString())
    }
}
