/*
 * Records the screen to an MP4 in the cache directory by pointing a shared VirtualDisplay at a
 * MediaRecorder's input surface, then hands the display back to an ImageReader for screenshots
 * once recording ends. start() configures and prepares the recorder on the IO dispatcher, then
 * resizes the display and starts recording on the main thread. stop() stops and releases the
 * recorder off the main thread and may report Completed or Error through the single event
 * listener. recordingOutputPath is state shared by both methods: stop() clears it, and start()
 * checks it after preparing, so a stop during setup cancels the start. release() cancels pending
 * coroutines and tears down synchronously.
 */
package io.telvetor.sdk.debugfeedback.overlay

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MediaProjectionRecordingStrategy(
    private val displayProvider: () -> VirtualDisplay?,
    private val readerProvider: () -> ImageReader?,
    private val displayMetricsProvider: () -> DisplayMetrics,
    private val cacheDir: () -> File,
) : RecordingStrategy {

    /**
     * Info and error callbacks post through this handler, so the listener is invoked on the main
     * looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var mediaRecorder: MediaRecorder? = null
    private var recordingOutputPath: String? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and the Main dispatcher
     * keeps listener calls and VirtualDisplay changes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var eventListener: ((RecordingEvent) -> Unit)? = null

    override fun start(service: Service) {
        // With no display, only an error is reported, and neither the output path nor a recorder
        // is created.
        val vd = displayProvider() ?: run {
            eventListener?.invoke(RecordingEvent.Error("MediaProjection not available. Restart overlay."))
            return
        }

        val metrics = displayMetricsProvider()
        // Half resolution, rounded down to an even size for the encoder
        val w = (metrics.widthPixels / 2).let { it / 2 * 2 }
        // Halving and then clearing the low bit gives, for example, 1090 px → 545 → 544 and 2400
        // px → 1200 → 1200.
        val h = (metrics.heightPixels / 2).let { it / 2 * 2 }
        val output = File(cacheDir(), "recording_${System.currentTimeMillis()}.mp4")
        // This is set before the asynchronous setup, so a stop() issued meanwhile can clear it.
        recordingOutputPath = output.absolutePath

        // The Context-taking constructor exists only from API 31 (S).
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(service)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        scope.launch {
            val prepared = withContext(Dispatchers.IO) {
                try {
                    val hasAudio = service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    // The microphone is added only when RECORD_AUDIO is granted; otherwise the
                    // file is video-only. MediaRecorder needs sources before the output format and
                    // encoders, with prepare() last, and an out-of-order call throws into the
                    // catch below.
                    if (hasAudio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setOutputFile(output.absolutePath)
                    recorder.setVideoEncodingBitRate(3_000_000)
                    recorder.setVideoFrameRate(24)
                    recorder.setVideoSize(w, h)
                    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    if (hasAudio) {
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        recorder.setAudioSamplingRate(44100)
                        recorder.setAudioEncodingBitRate(128000)
                    }
                    // After 120 000 ms (two minutes), the info callback posts MaxDurationReached.
                    recorder.setMaxDuration(120_000)
                    recorder.setOnInfoListener { _, what, _ ->
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            handler.post { eventListener?.invoke(RecordingEvent.MaxDurationReached) }
                        }
                    }
                    recorder.setOnErrorListener { _, _, _ ->
                        handler.post { eventListener?.invoke(RecordingEvent.Error("MediaRecorder error")) }
                    }
                    recorder.prepare()
                    true
                } catch (e: Exception) {
                    Log.e("MediaProjectionCapture", "MediaRecorder prepare failed", e)
                    // mediaRecorder is not yet assigned, so the failed recorder must be released
                    // here.
                    recorder.release()
                    false
                }
            }
            if (!prepared) {
                eventListener?.invoke(RecordingEvent.Error("Failed to prepare recording"))
                return@launch
            }
            // stop() during the setup cleared the output path: this recording is not started.
            if (recordingOutputPath != output.absolutePath) {
                recorder.release()
                return@launch
            }

            // The display switches to the recorder's surface only after prepare(), and is resized
            // to match the encoded video size.
            vd.resize(w, h, metrics.densityDpi)
            vd.surface = recorder.surface

            try {
                recorder.start()
            } catch (e: Exception) {
                Log.e("MediaProjectionCapture", "MediaRecorder start failed", e)
                recorder.release()
                // The display already points at the recorder surface, so it is handed back to the
                // screenshot reader.
                restoreScreenshotSurface()
                eventListener?.invoke(RecordingEvent.Error("Failed to start recording"))
                return@launch
            }
            // This is assigned only after a successful start(), so stop() and release() only ever
            // see a started recorder.
            mediaRecorder = recorder
        }
    }

    override fun stop(service: Service) {
        // Both fields are cleared synchronously, before any coroutine runs, so a following start()
        // or stop() sees fresh state.
        val recorder = mediaRecorder
        mediaRecorder = null
        // Cleared too, so a repeated stop() sends no second event for the same file.
        val outputPath = recordingOutputPath
        recordingOutputPath = null
        scope.launch {
            var stopFailed = false
            withContext(Dispatchers.IO) {
                try {
                    // The recorder is null when stop() arrived before start() finished its setup,
                    // and then nothing is stopped.
                    recorder?.stop()
                } catch (e: Exception) {
                    Log.w("MediaProjectionCapture", "MediaRecorder stop failed", e)
                    stopFailed = true
                }
                runCatching { recorder?.release() }
            }
            // This runs on Main after the IO block finishes, so the reader gets the display back
            // only once the recorder is released.
            restoreScreenshotSurface()
            if (stopFailed) {
                eventListener?.invoke(RecordingEvent.Error("Failed to stop recording"))
            } else if (outputPath != null) {
                val outputFile = File(outputPath)
                // A missing or zero-length file is reported as an Error rather than Completed.
                if (outputFile.exists() && outputFile.length() > 0) {
                    eventListener?.invoke(RecordingEvent.Completed(outputPath))
                } else {
                    eventListener?.invoke(RecordingEvent.Error("Recording file is empty"))
                }
            }
        }
    }

    override fun release() {
        // Cancelling first drops any pending start or stop coroutine, so none touches the recorder
        // or listener afterwards. The stop and release below run on the caller's thread.
        scope.cancel()
        val recorder = mediaRecorder
        mediaRecorder = null
        try { recorder?.stop() } catch (e: Exception) {
            Log.w("MediaProjectionCapture", "release: stop failed", e)
        }
        runCatching { recorder?.release() }
        eventListener = null
    }

    override fun setEventListener(listener: ((RecordingEvent) -> Unit)?) {
        eventListener = listener
    }

    /**
     * This returns the display to full native size on the ImageReader's surface, and does nothing
     * if either provider yields null.
     */
    private fun restoreScreenshotSurface() {
        val vd = displayProvider() ?: return
        val reader = readerProvider() ?: return
        val metrics = displayMetricsProvider()
        vd.resize(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
        vd.surface = reader.surface
    }
}
