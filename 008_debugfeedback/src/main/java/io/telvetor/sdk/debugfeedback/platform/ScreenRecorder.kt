/*
 * Records the device screen into an MP4 file by mirroring it through a MediaProjection
 * VirtualDisplay into a MediaRecorder's input surface. start() configures and prepares the
 * recorder on the IO dispatcher, then on the main thread registers the projection callback,
 * creates the display and starts recording. stop(), release(), the projection's onStop callback
 * and the recorder's info and error listeners all lead to the synchronized stopInternal(). Its
 * started check makes every call after the first one a no-op. isRecording publishes the current
 * state, and release() also ends the projection.
 */
package io.telvetor.sdk.debugfeedback.platform

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Captures video of the host app via MediaProjection + MediaRecorder.
 *
 * Records the display at half resolution @ 24 fps. Audio is captured from the microphone when
 * RECORD_AUDIO is granted; otherwise the recording is video-only.
 *
 * Auto-stops after [maxDurationMs] (default 2 minutes).
 */
class ScreenRecorder(
    private val context: Context,
    private val mediaProjection: MediaProjection,
    private val outputFile: File,
    private val maxDurationMs: Int = 120_000,
) {
    private var recorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var started = false

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            // The projection has stopped; tear down the recording.
            runCatching { stopInternal() }
        }
    }

    @SuppressLint("InlinedApi")
    suspend fun start(): Boolean {
        // A second call while recording reports success and does not create another recorder.
        if (started) return true
        val metrics = displayMetrics()
        // Encode at half resolution, rounded down to even dimensions.
        val width = (metrics.widthPixels / 2 / 2) * 2
        // For example, a 1082 px width gives 1082/2 = 541, then 541/2 = 270, then 270×2 = 540, so
        // the odd half-size drops to an even 540.
        val height = (metrics.heightPixels / 2 / 2) * 2
        val density = metrics.densityDpi

        // The Context constructor exists only from API 31, so older releases use the deprecated
        // no-argument constructor.
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }

        // MediaRecorder enforces call order: sources first, then output format, then encoders,
        // size and file, and prepare() last.
        val prepared = withContext(Dispatchers.IO) {
            try {
                val hasAudio = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                // Without RECORD_AUDIO no audio source is set, and the audio encoder settings
                // below are skipped as well.
                if (hasAudio) rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                rec.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                rec.setOutputFile(outputFile.absolutePath)
                rec.setVideoEncodingBitRate(3_000_000)
                rec.setVideoFrameRate(24)
                rec.setVideoSize(width, height)
                rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                if (hasAudio) {
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    rec.setAudioSamplingRate(44_100)
                    rec.setAudioEncodingBitRate(128_000)
                }
                rec.setMaxDuration(maxDurationMs)
                rec.setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopInternal()
                    }
                }
                // Errors end the session; stopInternal ignores this until start has set started.
                rec.setOnErrorListener { _, _, _ -> stopInternal() }
                rec.prepare()
                true
            } catch (e: Exception) {
                Log.e("ScreenRecorder", "MediaRecorder prepare failed", e)
                // On failure only the recorder exists yet, so releasing it is enough.
                rec.release()
                false
            }
        }
        if (!prepared) return false

        return withContext(Dispatchers.Main) {
            val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
            // Android 14 and later require a registered callback before createVirtualDisplay.
            mediaProjection.registerCallback(projectionCallback, mainHandler)
            // rec.surface is usable only after prepare() with a SURFACE video source, and
            // AUTO_MIRROR copies the default display onto it.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "TelvetorRecorder",
                width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                rec.surface,
                null, null,
            )
            // If start() fails, the callback, display and recorder are undone here because started
            // is still false and stopInternal would skip them.
            try {
                rec.start()
            } catch (e: Exception) {
                Log.e("ScreenRecorder", "MediaRecorder start failed", e)
                runCatching { mediaProjection.unregisterCallback(projectionCallback) }
                virtualDisplay?.release()
                virtualDisplay = null
                rec.release()
                return@withContext false
            }
            // These fields are set only after a successful start, so started implies a running
            // recorder.
            recorder = rec
            started = true
            _isRecording.value = true
            true
        }
    }

    /**
     * Returns null when nothing was written or when a failed stop deleted the file.
     */
    suspend fun stop(): String? = withContext(Dispatchers.IO) {
        stopInternal()
        if (outputFile.exists() && outputFile.length() > 0) outputFile.absolutePath else null
    }

    /**
     * Runs on main-thread callbacks, recorder listener threads and the IO dispatcher; clearing
     * started first makes later calls return at once.
     */
    @Synchronized
    private fun stopInternal() {
        if (!started) return
        started = false
        _isRecording.value = false
        try {
            recorder?.stop()
        } catch (e: Exception) {
            // A failed stop() leaves an unusable output file.
            Log.w("ScreenRecorder", "MediaRecorder stop failed, deleting output", e)
            runCatching { outputFile.delete() }
        }
        // Each release is wrapped separately so one failure does not skip the rest.
        runCatching { recorder?.release() }
        recorder = null
        runCatching { virtualDisplay?.release() }
        virtualDisplay = null
        runCatching { mediaProjection.unregisterCallback(projectionCallback) }
    }

    fun release() {
        stopInternal()
        // Ending the projection means this instance cannot record again.
        runCatching { mediaProjection.stop() }
    }

    private fun displayMetrics(): DisplayMetrics {
        val m = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics reports the full physical display, including the system bar areas.
        @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(m)
        return m
    }
}
