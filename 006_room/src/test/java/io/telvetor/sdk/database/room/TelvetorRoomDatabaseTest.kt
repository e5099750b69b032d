package io.telvetor.sdk.database.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.useReaderConnection
import androidx.test.core.app.ApplicationProvider
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.client.WebRtcTransportBridge
import io.telvetor.sdk.database.core.TelvetorDatabase
import io.telvetor.sdk.database.room.extensions.telvetorLogs
import io.telvetor.sdk.startTelvetor
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelvetorRoomDatabaseTest {
  /** Stands in for the desktop: records what the app sends and pushes what the desktop says. */
  private class FakeBridge : WebRtcTransportBridge {
    val sent = Channel<String>(Channel.UNLIMITED)
    val incoming = Channel<String>(Channel.UNLIMITED)
    override val isConnected = true
    override val incomingMessages: Flow<String> = incoming.receiveAsFlow()
    override fun connect(relayHost: String, roomCode: String, token: String?) {}
    override fun send(message: String) = sent.trySend(message).isSuccess
    override fun sendBinary(bytes: ByteArray) = false
    override fun sendRelayText(text: String) = false
    override fun sendRelayBinary(bytes: ByteArray) = false
    override fun disconnect() {}

    /** The body of the next message the app sends under [method]. */
    suspend fun awaitBody(method: String): String = withTimeout(10_000) {
      var message: JsonObject
      do {
        message = Json.parseToJsonElement(sent.receive()).jsonObject
      } while (message["method"]!!.jsonPrimitive.content != method)
      message["body"]!!.jsonPrimitive.content
    }
  }

  private val context: Context = ApplicationProvider.getApplicationContext()
  private val bridge = FakeBridge()
  private lateinit var file: File

  @Before
  fun start() {
    file = File(context.filesDir, "notes.db")
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      db.execSQL("CREATE TABLE note(id INTEGER PRIMARY KEY, text TEXT)")
      db.execSQL("INSERT INTO note(text) VALUES ('a')")
      db.version = 3
    }
    startTelvetor(TelvetorContext(context)) {
      webRtcTransport = bridge
      install(TelvetorDatabase) { room { path(file.absolutePath) } }
    }
    Telvetor.instance!!.updateRelay("localhost:1", "123456")
  }

  @After
  fun stop() {
    Telvetor.instance?.disconnect()
  }

  private suspend fun query(requestId: String, sql: String): JsonObject {
    val body = buildJsonObject {
      put("query", sql)
      put("requestId", requestId)
      put("database", file.absolutePath)
    }
    bridge.incoming.send(buildJsonObject {
      put("plugin", "database")
      put("method", "query")
      put("body", body.toString())
    }.toString())
    val reply = Json.parseToJsonElement(bridge.awaitBody("queryResult")).jsonObject
    assertEquals(requestId, reply["requestId"]!!.jsonPrimitive.content)
    val result = reply["result"]!!.jsonObject
    return Json.parseToJsonElement(result["body"]!!.jsonPrimitive.content).jsonObject
      .let { JsonObject(it + ("type" to result["type"]!!)) }
  }

  @Test
  fun desktopListsAndQueriesTheConfiguredFile() = runBlocking {
    assertTrue(bridge.awaitBody("databases").contains(file.absolutePath))

    val select = query("1", "SELECT id, text FROM note")
    assertEquals("Select", select["type"]!!.jsonPrimitive.content)
    assertEquals("""[["1","a"]]""", select["values"].toString())

    val insert = query("2", "INSERT INTO note(text) VALUES ('b')")
    assertEquals("2", insert["insertedId"]!!.jsonPrimitive.content)

    val error = query("3", "SELEC text FROM note")
    assertEquals("Error", error["type"]!!.jsonPrimitive.content)
    assertEquals("SELEC text FROM note", error["originalSql"]!!.jsonPrimitive.content)
  }

  @Test
  fun queriesOfALoggedRoomDatabaseReachTheDesktop() = runBlocking {
    bridge.awaitBody("databases")
    val db = Room.inMemoryDatabaseBuilder(context) { TelvetorRoomFileDatabase(1, "") }.telvetorLogs("notes").build()
    val queries = (1..30).map { "SELECT $it" }
    db.useReaderConnection { connection -> queries.forEach { sql -> connection.usePrepared(sql) { it.step() } } }

    // Each under the database's name, in the order the app ran them.
    val logs = queries.map { Json.parseToJsonElement(bridge.awaitBody("queryLog")).jsonObject }
    assertEquals(setOf("notes"), logs.map { it["dbName"]!!.jsonPrimitive.content }.toSet())
    assertEquals(queries, logs.map { it["sqlQuery"]!!.jsonPrimitive.content })
    db.close()
  }
}
