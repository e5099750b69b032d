/*
 * Opens the camera on a SurfaceView and passes each preview frame to a single background thread
 * for QR decoding with ZXing. The first text that parses as a pairing URI updates the relay and
 * room code on the UI thread and finishes the activity. The decoding flag allows one frame in work
 * at a time, and the done flag ensures only one result is applied. The camera is started by
 * whichever comes later, the surface or the permission grant, and released when either the surface
 * or the activity goes away.
 */
package io.telvetor.sdk.debugfeedback.qr

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.internal.Strings
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scans a pairing QR code with the camera (ZXing decodes the preview frames) and joins the room
 * it names: `telvetor://pair?relay=<host[:port]>&code=<6 digits>`.
 */
@Suppress("DEPRECATION") // android.hardware.Camera: preview frames without a camera library
class QrScannerActivity : ComponentActivity(), SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var holder: SurfaceHolder? = null
    private val decoder = Executors.newSingleThreadExecutor()
    /**
     * Set while a frame is queued or decoding; incoming frames are dropped while it is true.
     */
    private val decoding = AtomicBoolean(false)
    /**
     * Set once a pairing has been accepted; later frames are ignored from then on.
     */
    private val done = AtomicBoolean(false)
    /**
     * Used only on the single decoder thread and reset after every attempt.
     */
    private val reader = QRCodeReader()

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // If the surface does not exist yet, surfaceCreated starts the camera later, since the
            // permission is then granted.
            holder?.let { startCamera(it) }
        } else {
            Toast.makeText(this, Strings.cameraPermissionRequired, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surface = SurfaceView(this)
        surface.holder.addCallback(this)
        setContentView(surface)
        // Both the permission callback and surfaceCreated call startCamera; its null check makes
        // the second call do nothing.
        if (!hasCameraPermission()) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        this.holder = holder
        if (hasCameraPermission()) startCamera(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing the holder stops a later permission grant from starting a preview on a dead
        // surface.
        this.holder = null
        releaseCamera()
    }

    override fun onDestroy() {
        releaseCamera()
        // Stops the decoder thread and drops any queued frame.
        decoder.shutdownNow()
        super.onDestroy()
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun startCamera(holder: SurfaceHolder) {
        if (camera != null) return
        try {
            // Camera.open() opens the first back-facing camera and returns null if there is none.
            // The error() call turns that into an exception handled below.
            val cam = Camera.open() ?: error("no back camera")
            // Rotates only the on-screen preview; the frame bytes passed to onFrame stay in the
            // sensor's orientation.
            cam.setDisplayOrientation(90)
            val params = cam.parameters
            // The focus mode is changed only when the device lists it as supported.
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in params.supportedFocusModes.orEmpty()) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                cam.parameters = params
            }
            cam.setPreviewDisplay(holder)
            cam.setPreviewCallback { data, c -> onFrame(data, c) }
            cam.startPreview()
            camera = cam
        } catch (t: Throwable) {
            // Releases whatever was opened before the failure, then leaves the screen.
            releaseCamera()
            Toast.makeText(this, Strings.cameraFailed, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun releaseCamera() {
        camera?.let {
            // The callback is cleared before stopping and releasing, so no frame arrives for a
            // released camera.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    /** Decodes one NV21 preview frame off the main thread, skipping frames while one is in work. */
    private fun onFrame(data: ByteArray, cam: Camera) {
        // compareAndSet claims the single decoding slot; losing the race drops the frame.
        if (done.get() || !decoding.compareAndSet(false, true)) return
        // If the preview size cannot be read, the slot is freed at once so later frames can still
        // be tried.
        val size = runCatching { cam.parameters.previewSize }.getOrNull() ?: run { decoding.set(false); return }
        decoder.execute {
            try {
                // Reads the first width × height bytes of the NV21 frame, the luminance plane,
                // over the full frame without mirroring.
                val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                val text = try {
                    // TRY_HARDER trades speed for a more thorough search. ReaderException means no
                    // code was found in the frame, which yields null.
                    reader.decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
                } catch (_: ReaderException) {
                    null
                } finally {
                    reader.reset()
                }
                val pairing = text?.let(::parsePairingQr)
                // The done flag is claimed here so only one pairing is ever applied.
                if (pairing != null && done.compareAndSet(false, true)) {
                    runOnUiThread {
                        Telvetor.instance?.updateRelay(pairing.first, pairing.second)
                        finish()
                    }
                }
            } finally {
                // The slot is freed even if decoding throws something other than ReaderException.
                decoding.set(false)
            }
        }
    }

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, QrScannerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** (relayHost, roomCode) from a pairing QR text, or null when it is not one. */
        internal fun parsePairingQr(text: String): Pair<String, String>? {
            val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
            // Uri.getQueryParameter throws on opaque URIs such as "mailto:x", so those are
            // rejected first.
            if (uri.isOpaque) return null
            val relay = uri.getQueryParameter("relay")?.takeIf { it.isNotBlank() } ?: return null
            val code = uri.getQueryParameter("code")?.takeIf { it.length == 6 && it.all(Char::isDigit) } ?: return null
            return relay to code
        }
    }
}
