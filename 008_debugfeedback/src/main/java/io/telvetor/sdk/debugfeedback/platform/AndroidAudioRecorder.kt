/*
 * Records microphone audio to a timestamped AAC .m4a file in the cache directory and returns its
 * path on stop. A non-null recorder field marks an active session. start() sets it only after
 * MediaRecorder has started, and stop() clears it together with the file and the observable flag.
 * Permission goes through the injected callbacks, so start() may trigger a prompt instead of
 * recording.
 */
package io.telvetor.sdk.debugfeedback.platform

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * MediaRecorder-backed recorder. Writes m4a (AAC), mono at 44.1 kHz / 96 kbps,
 * into the app's cache directory.
 */
internal class AndroidAudioRecorder(
    private val contextProvider: () -> Context,
    private val requestPermission: () -> Unit,
    private val isPermissionGranted: () -> Boolean,
) : AudioRecorder {

    /**
     * This is Compose state, so UI that reads isRecording recomposes when start or stop flips it.
     */
    private val recordingState = mutableStateOf(false)
    override val isRecording: Boolean
        get() = recordingState.value

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    override fun start(): Boolean {
        // If a recording is already running, this reports success without opening a second
        // recorder.
        if (recorder != null) return true
        if (!isPermissionGranted()) {
            // Nothing is recorded on this call. The caller must call start again once the prompt
            // has been answered.
            requestPermission()
            return false
        }
        val ctx = contextProvider()
        val dir = File(ctx.cacheDir, "telvetor-recorder-audio").apply { mkdirs() }
        val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        val r = try {
            // The Context constructor exists only from API 31, so earlier releases fall back to
            // the deprecated no-argument one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to create MediaRecorder", t)
            return false
        }
        return try {
            // MediaRecorder requires this order: source, then format, then encoder settings and
            // output file, then prepare, then start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(96_000)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            // State is stored only after start succeeds, so a failure leaves the object idle.
            recorder = r
            outputFile = file
            recordingState.value = true
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start MediaRecorder", t)
            runCatching { r.release() }
            false
        }
    }

    override fun stop(): String? {
        val r = recorder ?: return null
        val file = outputFile
        try {
            r.stop()
        } catch (t: Throwable) {
            // Stopping too quickly after start throws; the file path is
            // still returned instead of crashing.
            Log.w(TAG, "MediaRecorder.stop threw", t)
        }
        // Release and reset run even when stop threw, so a later start can build a fresh recorder.
        runCatching { r.release() }
        recorder = null
        outputFile = null
        recordingState.value = false
        return file?.absolutePath
    }

    override fun cancel() {
        // This does nothing when not recording. Otherwise it removes the file that stop has just
        // finalised.
        val path = stop() ?: return
        File(path).takeIf { it.exists() }?.delete()
    }

    private companion object {
        const val TAG = "TelvetorAudioRecorder"
    }
}
