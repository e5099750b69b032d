/*
 * Drives the example app's pairing end to end under Robolectric: typing a room code, starting the
 * SDK a second time, and scanning a pairing QR code with the SDK's camera scanner. Each test wraps
 * a PairedExample in use, so it is closed when the test ends. Results are read from the desktop's
 * output and from the SDK's connection state.
 */
package io.telvetor.example

import android.hardware.Camera
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.telvetor.sdk.debugfeedback.qr.QrScannerActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import io.telvetor.sdk.TelvetorConnectionState
import io.telvetor.sdk.debugfeedback.overlay.ConnectionDot
import io.telvetor.sdk.debugfeedback.overlay.toConnectionDot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import io.telvetor.sdk.Telvetor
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
            // The predicate accepts every state, so the dot is checked on whatever state
            // awaitState returns once pairing is through.
            assertEquals(ConnectionDot.CONNECTED, example.awaitState { true }.toConnectionDot())

            // A desktop line for the device plugin's getAppIcon method; the reply is awaited as
            // any desktop output containing appIcon.
            example.desktop.send("""{"plugin":"device","method":"getAppIcon","body":""}""")
            example.awaitDesktop { it.contains("appIcon") }
        }
    }

    @Test
    fun aSecondStartKeepsTheRunningSdkAndItsPairing() {
        PairedExample(tmp.newFolder()).use { example ->
            example.pairThroughRoomCodeScreen(compose)
            val running = Telvetor.instance

            // MainActivity created again (a rotation, or back and the launcher) calls Telvetor.start again.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Same object, not just an equal one: the second start left the running SDK in place.
            assertSame(running, Telvetor.instance)
            assertEquals(ConnectionDot.CONNECTED, Telvetor.instance!!.connectionState.value.toConnectionDot())
        }
    }

    @Test
    @Suppress("DEPRECATION")
    fun scannedPairingQrJoinsTheDesktopsRoom() {
        PairedExample(tmp.newFolder(), relayPort = 0).use { example ->
            val code = runBlocking { example.desktop.openRoom() }
            val scanner = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
            scanner.surfaceCreated(android.view.SurfaceView(scanner).holder)
            // The scanner keeps its opened camera in a private field, which is read by reflection
            // so the test can hand that camera preview frames.
            val camera = QrScannerActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
            camera.parameters = camera.parameters.apply { setPreviewSize(320, 320) }

            // The preview frame a camera would give (NV21): the QR code the desktop shows, as luminance.
            val qr = QRCodeWriter().encode("telvetor://pair?relay=${example.relayHost}&code=$code", BarcodeFormat.QR_CODE, 320, 320)
            // NV21 is a full luminance plane followed by a half-size chroma plane: 320 × 320 =
            // 102400 luminance bytes plus 51200 chroma bytes give 153600, all starting at 128.
            val frame = ByteArray(320 * 320 * 3 / 2) { 128.toByte() }
            // Only the luminance plane is written, row by row: a dark module becomes 0 and a light
            // one 255, so pixel (x, y) lands at y * 320 + x.
            for (y in 0 until 320) for (x in 0 until 320) frame[y * 320 + x] = if (qr[x, y]) 0 else 255.toByte()
            shadowOf(camera).invokePreviewCallback(frame)

            // The expected state carries the relay host and the code that were encoded into the
            // scanned link.
            assertEquals(TelvetorConnectionState.Connected(example.relayHost, code), example.awaitState { it is TelvetorConnectionState.Connected })
        }
    }
}
