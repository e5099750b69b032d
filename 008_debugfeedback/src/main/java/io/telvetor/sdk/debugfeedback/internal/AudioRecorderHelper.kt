package io.telvetor.sdk.debugfeedback.internal

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Voice note recorder for a report: MediaRecorder writing m4a (AAC, mono, 44.1 kHz) into the
 * cache dir, one file per task. The caller checks the microphone permission first.
 */
internal class AudioRecorderHelper {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    /** Starts recording for [taskId]; returns the file being written, or null when it can't start. */
    fun start(context: Context, taskId: String): File? {
        if (recorder != null) return outputFile
        val dir = File(context.cacheDir, "telvetor-audio").apply { mkdirs() }
        val file = File(dir, "${taskId}_audio.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(96_000)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            outputFile = file
            file
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start audio recording", t)
            runCatching { r.release() }
            null
        }
    }

    /** Stops recording and returns the finished file, or null when nothing was recording. */
    fun stop(): File? {
        val r = recorder ?: return null
        val file = outputFile
        // stop() throws when called right after start; the file is returned all the same.
        runCatching { r.stop() }.onFailure { Log.w(TAG, "MediaRecorder.stop threw", it) }
        runCatching { r.release() }
        recorder = null
        outputFile = null
        return file?.takeIf { it.exists() }
    }

    /** Stops recording and deletes the file. */
    fun cancel() {
        stop()?.delete()
    }

    /** Frees the recorder; a recording in progress is kept as it is on disk. */
    fun release() {
        stop()
    }

    private companion object {
        const val TAG = "TelvetorAudioRecorder"
    }
}
