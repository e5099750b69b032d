/*
 * Starts the SDK with only the preferences plugin and an inline bridge whose send feeds a
 * replaying flow. It registers one preferences file and checks that, once connected, the desktop
 * is sent a sharedPreferences message naming that file.
 */
package io.telvetor.sdk.sharedprefs

import androidx.test.core.app.ApplicationProvider
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.client.WebRtcTransportBridge
import io.telvetor.sdk.sharedprefs.model.TelvetorSharedPreferenceModel
import io.telvetor.sdk.startTelvetor
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelvetorPreferencesTest {

    @Test
    fun aRegisteredFileIsListedToTheDesktop() = runBlocking {
        // replay = 10 lets the later first {} see messages that were sent before it started
        // collecting.
        val sent = MutableSharedFlow<String>(replay = 10)
        val bridge = object : WebRtcTransportBridge {
            override val isConnected = true
            // No replay and nothing emitted: the desktop sends nothing in this test.
            override val incomingMessages = MutableSharedFlow<String>()
            override fun connect(relayHost: String, roomCode: String, token: String?) {}
            override fun send(message: String) = sent.tryEmit(message)
            override fun sendBinary(bytes: ByteArray) = false
            override fun sendRelayText(text: String) = false
            override fun sendRelayBinary(bytes: ByteArray) = false
            override fun disconnect() {}
        }
        val telvetor = startTelvetor(TelvetorContext(ApplicationProvider.getApplicationContext())) {
            webRtcTransport = bridge
            install(TelvetorPreferences)
        }
        // The file is registered before the relay is set and the connection comes up.
        telvetor.getPlugin(TelvetorPreferencesPlugin::class)!!.register(TelvetorSharedPreferenceModel("session"))
        telvetor.updateRelay("localhost:1", "123456")
        withTimeout(5_000) { telvetor.connectionState.first { it is TelvetorConnectionState.Connected } }

        val listing = withTimeout(5_000) { sent.first { it.contains("\"method\":\"sharedPreferences\"") } }
        // The raw string keeps its backslashes, because the file list travels as escaped JSON text
        // inside the message, unlike the method field, which is matched unescaped above.
        assertTrue(listing, listing.contains("""\"fileName\":\"session\""""))
    }
}
