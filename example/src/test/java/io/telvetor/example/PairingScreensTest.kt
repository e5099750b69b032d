package io.telvetor.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.debugfeedback.overlay.ConnectionDot
import io.telvetor.sdk.debugfeedback.overlay.toConnectionDot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingScreensTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun typedRoomCodePairsAndADesktopLineReachesItsPlugin() {
        PairedExample(tmp.newFolder()).use { example ->
            example.pairThroughRoomCodeScreen(compose)
            assertEquals(ConnectionDot.CONNECTED, (example.awaitState { true } as TelvetorConnectionState).toConnectionDot())

            example.desktop.send("""{"plugin":"device","method":"getAppIcon","body":""}""")
            example.awaitDesktop { it.contains("appIcon") }
        }
    }
}
