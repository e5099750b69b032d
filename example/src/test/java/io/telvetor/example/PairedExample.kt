package io.telvetor.example

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.debugfeedback.overlay.RoomCodeActivity
import io.telvetor.stubs.desktop.DesktopStandIn
import io.telvetor.stubs.relay.RelayServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Forgets the SDK an earlier test started, as a new process would: the next `Telvetor.start` makes a fresh one. */
fun forgetStartedSdk() {
    Telvetor.instance?.disconnect()
    Telvetor::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/**
 * The example app with the relay and desktop stand-ins started in this process: the user has
 * granted what the SDK asks for (overlay, microphone, camera, notifications), and pairing goes
 * through the room-code screen as a user types it.
 */
class PairedExample(saveDir: File, relayPort: Int = 8787, private val echo: Boolean = false) : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val relay = RelayServer(port = relayPort, log = { if (echo) println("relay: $it") })
    val relayHost = "localhost:${relay.start()}"
    /** Every line the desktop stand-in printed. */
    val desktopOutput = CopyOnWriteArrayList<String>()
    val desktop = DesktopStandIn(relayHost, saveDir) { line -> desktopOutput += line; if (echo) println("desktop: $line") }
    val activity: MainActivity

    init {
        forgetStartedSdk()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Opens a room at the desktop and types its code into the room-code screen (Dev relay). */
    fun pairThroughRoomCodeScreen(compose: ComposeTestRule) {
        val code = runBlocking { desktop.openRoom() }
        Robolectric.buildActivity(RoomCodeActivity::class.java).setup()
        compose.onNodeWithText("Dev").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Connect").performClick()
        awaitState { it is TelvetorConnectionState.Connected }
        awaitDesktop { it.contains("joined") || it.contains("app") }
    }

    fun awaitState(predicate: (TelvetorConnectionState) -> Boolean): TelvetorConnectionState =
        waitFor("connection state") { Telvetor.instance!!.connectionState.value.takeIf(predicate) }

    /** The first desktop line matching [predicate], waiting for it while the main looper runs. */
    fun awaitDesktop(predicate: (String) -> Boolean): String =
        waitFor("desktop output") { desktopOutput.firstOrNull(predicate) }

    fun <T : Any> waitFor(what: String, timeoutMs: Long = 15_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out waiting for $what; desktop printed:\n${desktopOutput.joinToString("\n")}")
    }

    override fun close() {
        Telvetor.instance?.disconnect()
        desktop.close()
        relay.stop()
    }
}
