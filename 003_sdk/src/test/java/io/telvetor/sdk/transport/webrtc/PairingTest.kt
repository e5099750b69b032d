/*
 * Runs the SDK core and the WebRTC transport end to end against a local RelayServer and a
 * DesktopStandIn. Before each test a relay is started and a desktop is created that records what
 * it receives as text lines. After each test, any running Telvetor instance is disconnected before
 * the desktop and the relay shut down. The tests cover a typed code that connects and carries
 * messages and files in both directions, an unknown code ending in Error, and TURN credentials
 * that must equal an HMAC over the username keyed with the relay's secret.
 */
package io.telvetor.sdk.transport.webrtc

import androidx.test.core.app.ApplicationProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorFile
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.WebRtcTransportAdapter
import io.telvetor.sdk.client.TelvetorClient
import io.telvetor.sdk.model.TelvetorFileInfo
import io.telvetor.sdk.startTelvetor
import io.telvetor.stubs.desktop.DesktopStandIn
import io.telvetor.stubs.relay.RelayServer
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The core, through 003's adapter and this transport, paired with the relay and desktop stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val relay = RelayServer(port = 0, turnSecret = SECRET)
    /**
     * Lines are appended from the desktop's callback while the tests poll the list, so a
     * copy-on-write list is used.
     */
    private val desktopOutput = CopyOnWriteArrayList<String>()
    private lateinit var relayHost: String
    private lateinit var received: File
    private lateinit var desktop: DesktopStandIn

    @Before
    fun setUp() {
        // start returns the port the relay is listening on, which forms relayHost.
        relayHost = "localhost:${relay.start()}"
        received = tmp.newFolder("received")
        // Files the desktop receives are written under received.
        desktop = DesktopStandIn(relayHost, received) { desktopOutput += it }
    }

    @After
    fun tearDown() {
        Telvetor.instance?.disconnect()
        desktop.close()
        relay.stop()
    }

    @Test
    fun typedCodeConnectsAndCarriesMessagesAndFilesBothWays() = runBlocking {
        val telvetor = startWithRecorder()
        val recorder = telvetor.getPlugin(Recorder::class)!!
        // The desktop opens a room and returns the code the app then enters.
        val code = desktop.openRoom()

        telvetor.updateRelay(relayHost, code)
        // Waits until the state is no longer Connecting, then expects Connected to carry the relay
        // host and the code.
        assertEquals(TelvetorConnectionState.Connected(relayHost, code), telvetor.awaitState { it !is TelvetorConnectionState.Connecting })
        withTimeout(TIMEOUT_MS) { recorder.connected.await() }

        // The body is a JSON object here, and the plugin receives it as text.
        desktop.send("""{"plugin":"recorder","method":"ping","body":{"n":1}}""")
        assertEquals("ping" to """{"n":1}""", withTimeout(TIMEOUT_MS) { recorder.messages.receive() })

        recorder.client.send("recorder", "pong", "hi")
        // Each desktop line starts with its kind; here it is message: followed by the full
        // envelope.
        awaitDesktop { it == """message: {"plugin":"recorder","method":"pong","body":"hi"}""" }
        val report = tmp.newFile("report.txt").apply { writeText("report body") }
        recorder.client.send(TelvetorFile(report), TelvetorFileInfo("reports/report.txt", "task-1"))
        awaitDesktop {
            // The header also includes the file's name, and 11 bytes is the length of "report
            // body".
            it.startsWith("""file: {"type":"file","remotePath":"reports/report.txt","taskId":"task-1","name":"report.txt"} (11 bytes)""")
        }
        assertEquals("report body", received.listFiles()!!.single().readText())

        telvetor.disconnect()
        assertEquals(TelvetorConnectionState.Disconnected, telvetor.connectionState.value)
        awaitDesktop { it == "app left" }
    }

    @Test
    fun unknownCodeEndsInError() = runBlocking {
        val telvetor = startWithRecorder()

        // No room is open on this relay, so every code is unknown.
        telvetor.updateRelay(relayHost, "123456")

        // The first state other than Connecting must be Error.
        assertTrue(telvetor.awaitState { it !is TelvetorConnectionState.Connecting } is TelvetorConnectionState.Error)
    }

    @Test
    fun turnCredentialsAreTheOnesTheRelayGenerated() = runBlocking {
        val code = desktop.openRoom()

        // Fetches the ICE servers for the code's room over a plain HTTP client; exactly one must
        // come back, and use closes the client afterwards.
        val server = HttpClient(CIO).use { fetchTurnIceServers(it, relayHost, code) }.single()

        // One TURN host and port, offered over both UDP and TCP.
        assertEquals(listOf("turn:localhost:3478?transport=udp", "turn:localhost:3478?transport=tcp"), server.urls)
        // The username ends with the room code, after a colon.
        assertTrue(server.username.endsWith(":$code"))
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(SECRET.toByteArray(), "HmacSHA1")) }
        // The password must be the Base64 of an HMAC-SHA1 over the username, keyed with the
        // relay's secret.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(server.username.toByteArray())), server.password)
    }

    private fun startWithRecorder(): Telvetor =
        startTelvetor(TelvetorContext(ApplicationProvider.getApplicationContext())) {
            // The real transport, wrapped in the adapter the core expects.
            webRtcTransport = WebRtcTransportAdapter(WebRtcTransport())
            install(Recorder)
        }

    private suspend fun Telvetor.awaitState(
        predicate: (TelvetorConnectionState) -> Boolean,
    ): TelvetorConnectionState = withTimeout(TIMEOUT_MS) { connectionState.first(predicate) }

    private suspend fun awaitDesktop(predicate: (String) -> Boolean) = withTimeout(TIMEOUT_MS) {
        // Polls the recorded desktop lines every 20 ms.
        while (desktopOutput.none(predicate)) delay(20)
    }

    /** A plugin that records what reaches it, installed as "recorder". */
    private class Recorder(val client: TelvetorClient) : TelvetorPlugin {
        val connected = CompletableDeferred<Unit>()
        /**
         * Unlimited capacity, so onMessageReceived never suspends while waiting for the test to
         * read.
         */
        val messages = Channel<Pair<String, String>>(Channel.UNLIMITED)
        override val key = "recorder"

        override suspend fun onConnectedToServer() {
            connected.complete(Unit)
        }

        override suspend fun onMessageReceived(method: String, body: String) {
            messages.send(method to body)
        }

        /**
         * Because the factory is the companion object, install(Recorder) refers to the same name
         * as getPlugin(Recorder::class).
         */
        companion object : TelvetorPluginFactory<Config, Recorder> {
            override val name = "Recorder"
            override val pluginId = "recorder"
            override fun createConfig(context: TelvetorContext) = Config()
            override fun install(pluginConfig: Config, telvetorConfig: TelvetorConfig) = Recorder(telvetorConfig.client)
        }
    }

    private class Config : TelvetorPluginConfig

    private companion object {
        const val SECRET = "relay-test-secret"
        /**
         * The time limit shared by every wait in these tests.
         */
        const val TIMEOUT_MS = 20_000L
    }
}
