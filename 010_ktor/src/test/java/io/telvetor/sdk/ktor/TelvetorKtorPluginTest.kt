/*
 * Drives a Ktor client whose MockEngine answers every request with fixed bytes and headers, while
 * the SDK runs with a fake bridge in place of the desktop link. Each test then reads what the
 * network plugin kept, through its JSON snapshot, and what it sent over the bridge. Desktop
 * commands are played in through the bridge's incoming flow, and engineCalls shows whether a
 * request got past the SDK to the engine.
 */
package io.telvetor.sdk.ktor

import androidx.test.core.app.ApplicationProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.client.WebRtcTransportBridge
import io.telvetor.sdk.network.core.TelvetorNetwork
import io.telvetor.sdk.network.core.TelvetorNetworkPlugin
import io.telvetor.sdk.network.core.getNetworkPlugin
import io.telvetor.sdk.startTelvetor
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records what the SDK sends; [push] plays a message from the desktop. */
class FakeBridge : WebRtcTransportBridge {
    /**
     * A copy-on-write list, so the test thread can read it while sends arrive from other threads.
     */
    val sent = CopyOnWriteArrayList<String>()
    /**
     * replay = 8 keeps the last eight pushed messages, so a push made before the SDK subscribes
     * still reaches it.
     */
    private val incoming = MutableSharedFlow<String>(replay = 8)
    override val isConnected = true
    override val incomingMessages = incoming
    override fun connect(relayHost: String, roomCode: String, token: String?) {}
    /**
     * Always true, since adding to the list always succeeds; the frame is only recorded, never
     * delivered anywhere.
     */
    override fun send(message: String): Boolean = sent.add(message)
    override fun sendBinary(bytes: ByteArray) = true
    override fun sendRelayText(text: String) = true
    override fun sendRelayBinary(bytes: ByteArray) = true
    override fun disconnect() {}
    /**
     * The body is pasted in raw, so it must already be valid JSON text; tryEmit does not suspend,
     * and the replay buffer keeps the message.
     */
    fun push(method: String, body: String) = incoming.tryEmit("""{"plugin":"network","method":"$method","body":$body}""")
}

/**
 * Polls the condition every 10 ms and throws IllegalStateException("timed out") once 5 seconds
 * pass; it is used wherever the SDK's work runs asynchronously.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class TelvetorKtorPluginTest {
    private val bridge = FakeBridge()
    /**
     * Counts the requests that reached the MockEngine; 0 shows the SDK answered the call by
     * itself.
     */
    private var engineCalls = 0
    private lateinit var plugin: TelvetorNetworkPlugin

    @Before
    fun setUp() {
        // The fake bridge takes the transport's place, and only the network plugin is installed.
        startTelvetor(TelvetorContext(ApplicationProvider.getApplicationContext())) {
            webRtcTransport = bridge
            install(TelvetorNetwork)
        }
        // The bridge's connect ignores its arguments, so this host and code reach no server.
        Telvetor.instance!!.updateRelay("localhost:1", "123456")
        plugin = Telvetor.getNetworkPlugin()
    }

    /**
     * Each header value becomes a one-element list, because headersOf takes pairs of a name and a
     * list of values.
     */
    private fun client(body: ByteArray, headers: Map<String, String>) = HttpClient(MockEngine {
        engineCalls++
        respond(body, HttpStatusCode.OK, headersOf(*headers.map { it.key to listOf(it.value) }.toTypedArray()))
    }) { telvetorInterceptor() }

    /** The kept calls' `response.data` objects. */
    private fun loggedResponses(): List<JsonObject> =
        Json.parseToJsonElement(plugin.snapshot()).jsonArray.map { it.jsonObject["response"]!!.jsonObject["data"]!!.jsonObject }

    /**
     * The engine returns a compressed body; the log must hold the decoded text while the logged
     * headers still show br.
     */
    @Test
    fun callIsLoggedWithDecodedBrotliBody() = runBlocking {
        // "hello" as one uncompressed brotli meta-block
        val brotli = byteArrayOf(0x40, 0x00, 0x10) + "hello".toByteArray() + byteArrayOf(0x03)
        val client = client(brotli, mapOf("Content-Encoding" to "br", "Content-Type" to "application/json"))
        client.post("http://example.test/echo") { header("X-Test", "1"); setBody("ping") }

        val call = Json.parseToJsonElement(plugin.snapshot()).jsonArray.single().jsonObject
        val request = call["request"]!!.jsonObject["data"]!!.jsonObject
        assertEquals("ping", request["body"]!!.jsonPrimitive.content)
        assertEquals("1", request["headers"]!!.jsonObject["X-Test"]!!.jsonPrimitive.content)
        val response = loggedResponses().single()
        assertEquals(200, response["status"]!!.jsonPrimitive.content.toInt())
        assertEquals("hello", response["body"]!!.jsonPrimitive.content)
        assertEquals("br", response["headers"]!!.jsonObject["Content-Encoding"]!!.jsonPrimitive.content)
        // Bridge sends happen asynchronously, so the test waits for both network messages and then
        // checks that the request came before the response.
        waitFor { bridge.sent.count { """"plugin":"network"""" in it } == 2 }
        assertEquals(listOf("request", "response"), bridge.sent.map { Json.parseToJsonElement(it).jsonObject["method"]!!.jsonPrimitive.content })
    }

    @Test
    fun desktopMockAnswersWithoutReachingTheEngine() = runBlocking {
        // The expectation matches only a GET on /users, and answers it with a 201, a body and a
        // header.
        bridge.push("setMocks", """[{"expectation":{"url":"http://example.test/users","method":"GET"},"response":{"type":"body","httpCode":201,"body":"mocked","headers":{"X-Mock":"yes"}}}]""")
        // setMocks reaches the plugin through the bridge's flow, so the test waits until the
        // plugin holds the mock.
        waitFor { plugin.mocks.isNotEmpty() }
        val client = client("real".toByteArray(), emptyMap())
        val response = client.get("http://example.test/users")

        assertEquals(201, response.status.value)
        assertEquals("mocked", response.bodyAsText())
        assertEquals(0, engineCalls)
        assertEquals("mocked", loggedResponses().single()["body"]!!.jsonPrimitive.content)
        // The app's one client goes on working after a mocked response.
        assertEquals("real", client.get("http://example.test/other").bodyAsText())
    }

    @Test
    fun badQualityBodyErrorIsReturned() = runBlocking {
        // A failureRate of 1.0 makes every call fail, here with a 503 body error.
        bridge.push("setBadQuality", """{"failureRate":1.0,"errors":[{"type":{"type":"body","errorCode":503,"errorBody":"down"}}]}""")
        waitFor { plugin.badQualityConfig.errors.isNotEmpty() }
        val client = client("real".toByteArray(), emptyMap())
        val response = client.get("http://example.test/users")

        assertEquals(503, response.status.value)
        assertEquals("down", response.bodyAsText())
        assertEquals(0, engineCalls)
        // Bad quality turned off, the same client reaches the network again.
        bridge.push("setBadQuality", "{}")
        // An empty config clears the errors; the test waits for that before making the next call.
        waitFor { plugin.badQualityConfig.errors.isEmpty() }
        assertEquals("real", client.get("http://example.test/users").bodyAsText())
    }

    @Test
    fun imageResponseCarriesContentData() = runBlocking {
        // Only the image/png type matters for these bytes: the log must mark the body as an image
        // and carry it as contentData.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
        client(png, mapOf("Content-Type" to "image/png")).get("http://example.test/logo.png")

        val response = loggedResponses().single()
        assertEquals("true", response["isImage"]!!.jsonPrimitive.content)
        assertEquals("iVBORw==", response["contentData"]!!.jsonPrimitive.content)
    }
}
