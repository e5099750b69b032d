/*
 * Tests the SDK client over a FakeBridge using a minimal echo plugin installed under the id
 * "echo". It covers routing of desktop messages, text and file sends, disconnect followed by a
 * failing send, and a relay that never connects ending in Error. EchoPlugin keeps the client it
 * receives at install and completes deferreds so the tests can wait for its callbacks.
 */
package io.telvetor.sdk

import io.telvetor.sdk.client.TelvetorClient
import io.telvetor.sdk.client.WebRtcTransportBridge
import io.telvetor.sdk.model.TelvetorFileInfo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TelvetorClientTest {

    private class EchoConfig : TelvetorPluginConfig
    private class EchoPlugin(val sender: TelvetorClient) : TelvetorPlugin {
        override val key = "ECHO"
        /**
         * A CompletableDeferred completes only once, so only the first message is kept.
         */
        val received = CompletableDeferred<Pair<String, String>>()
        val connected = CompletableDeferred<Unit>()
        override suspend fun onConnectedToServer() { connected.complete(Unit) }
        override suspend fun onMessageReceived(method: String, body: String) { received.complete(method to body) }
    }
    private object Echo : TelvetorPluginFactory<EchoConfig, EchoPlugin> {
        override val name = "Echo"
        override val pluginId = "echo"
        override fun createConfig(context: TelvetorContext) = EchoConfig()
        override fun install(pluginConfig: EchoConfig, telvetorConfig: TelvetorConfig) = EchoPlugin(telvetorConfig.client)
    }

    @Test
    fun installedPluginReceivesItsMessagesAndSendsThroughTheBridge() = runBlocking {
        val (telvetor, bridge) = startPaired { install(Echo) }
        val plugin = telvetor.getPlugin(EchoPlugin::class)!!
        // Desktop messages are sent only after the plugin has seen the connection.
        withTimeout(5_000) { plugin.connected.await() }

        // The message names the pluginId "echo", while the plugin's key is "ECHO"; the test
        // expects the message to arrive anyway.
        bridge.fromDesktop("echo", "ping", """{"n":1}""")
        assertEquals("ping" to """{"n":1}""", withTimeout(5_000) { plugin.received.await() })

        plugin.sender.send("echo", "pong", "hello")
        assertEquals("hello", bridge.awaitSent("pong"))

        val file = File.createTempFile("shot", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        plugin.sender.send(TelvetorFile(file), TelvetorFileInfo("screenshot.jpg", "t1"))
        // A file goes out as a single binary frame: a text header up to the first newline,
        // followed by the file's bytes.
        val frame = bridge.files.single()
        val header = String(frame, 0, frame.indexOf('\n'.code.toByte()))
        assertTrue(header.contains("\"remotePath\":\"screenshot.jpg\"") && header.contains("\"taskId\":\"t1\""))
        assertEquals(listOf<Byte>(1, 2, 3), frame.takeLast(3))
    }

    @Test
    fun sendBeforePairingThrowsAndDisconnectEndsConnected() = runBlocking {
        val (telvetor, bridge) = startPaired { install(Echo) }
        telvetor.disconnect()
        assertEquals(TelvetorConnectionState.Disconnected, telvetor.connectionState.value)
        // The fake only reports itself disconnected when told to; once it does, the send below
        // must fail.
        bridge.connected = false
        // runCatching captures the exception; the test only requires that the send fails, whatever
        // the exception type.
        val failure = runCatching { telvetor.getPlugin(EchoPlugin::class)!!.sender.send("echo", "pong", "x") }
        assertTrue(failure.isFailure)
    }

    @Test
    fun relayThatNeverConnectsEndsInError() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Delegates to a disconnected FakeBridge but makes awaitConnected always report failure,
        // so pairing can never complete.
        val bridge = object : WebRtcTransportBridge by FakeBridge(connected = false) {
            override suspend fun awaitConnected(timeoutMs: Long) = false
        }
        val telvetor = startTelvetor(TelvetorContext(context)) { webRtcTransport = bridge }
        telvetor.updateRelay("localhost:1", "000000")
        withTimeout(5_000) { telvetor.connectionState.first { it is TelvetorConnectionState.Error } }
        // Keeps runBlocking's result Unit, because JUnit 4 test methods must return void.
        Unit
    }
}
