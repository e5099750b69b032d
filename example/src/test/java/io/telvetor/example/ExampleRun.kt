package io.telvetor.example

import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.overlay.FloatingBubbleService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Runs the example app under Robolectric, as the README's start command does: starts the relay
 * (port 8787) and desktop stand-ins, launches [MainActivity], grants what the SDK asks the user
 * for (overlay, microphone, camera, notifications), pairs through the room-code screen, then keeps
 * the main looper running for `-Dexample.seconds` (default 60), printing what the SDK does.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val seconds = System.getProperty("example.seconds", "60").toLong()
        val saveDir = File(System.getProperty("example.saveDir", "target/received")).apply { mkdirs() }
        println("example: the user grants the overlay, microphone, camera and notification permissions")
        PairedExample(saveDir, echo = true).use { example ->
            val telvetor = Telvetor.instance!!
            startedPlugins.filter { telvetor.getPlugin(it) != null }
                .forEach { println("example: plugin installed: ${it.simpleName}") }
            val started = shadowOf(example.app).nextStartedService
            println("example: service started: ${started?.component?.className}")
            // Android would now run the service the SDK started: the bubble shows over the app.
            started?.let { Robolectric.buildService(FloatingBubbleService::class.java, it).create().startCommand(0, 1) }
            example.activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
                .forEach { println("example: shortcut registered: ${it.id} (${it.shortLabel})") }
            example.pairThroughRoomCodeScreen(compose)

            var printed = 0
            var state: Any? = null
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                telvetor.connectionState.value.takeIf { it != state }?.let { state = it; println("example: connection $it") }
                val logs = ShadowLog.getLogsForTag("Telvetor")
                logs.drop(printed).forEach { println("sdk: ${it.msg}${it.throwable?.let { t -> " ($t)" } ?: ""}") }
                printed = logs.size
                Thread.sleep(50)
            }
        }
    }
}
