/*
 * Records the screen and microphone into an MP4 file by feeding a MediaProjection mirror display
 * into a MediaRecorder surface. start prepares the recorder, registers the projection stop
 * callback, creates the display, then starts recording, undoing earlier steps and returning false
 * on failure. stop tears down the recorder, display and callback once, guarded by isRecording;
 * release also ends the projection.
 */
package io.telvetor.sdk.debugfeedback.video

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import java.io.File

internal class ScreenRecorder(
  private val context: Context,
  private val mediaProjection: MediaProjection,
  private val outputFile: File,
  private val maxDurationMs: Int = 120_000, // 2 minutes
  private val onMaxDurationReached: () -> Unit = {},
  private val onError: (Int, Int) -> Unit = { _, _ -> },
) {

  private var mediaRecorder: MediaRecorder? = null
  private var virtualDisplay: VirtualDisplay? = null
  private var isRecording = false

  private val projectionCallback = object : MediaProjection.Callback() {
    // Fires when the system ends the projection; stop returns early if recording has already
    // ended.
    override fun onStop() {
      // System stopped projection
      runCatching { stop() }
    }
  }

  fun start(): Boolean {
    if (isRecording) return true

    val metrics = getDisplayMetrics()
    // Resize capture to half and ensure even dimensions
    val width = (metrics.widthPixels / 2) / 2 * 2
    val height = (metrics.heightPixels / 2) / 2 * 2
    val density = metrics.densityDpi

    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      MediaRecorder(context)
    } else {
      @Suppress("DEPRECATION")
      MediaRecorder()
    }

    try {
      // Setters run in MediaRecorder's required order: sources, then output format, then encoder
      // settings, then prepare.
      recorder.apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setVideoSource(MediaRecorder.VideoSource.SURFACE)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setOutputFile(outputFile.absolutePath)
        setVideoEncodingBitRate(3_000_000)
        setVideoFrameRate(24)
        setVideoSize(width, height)
        setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioSamplingRate(44_100)
        setAudioEncodingBitRate(128_000)
        // On reaching this limit MediaRecorder stops recording by itself; the listener only
        // notifies, so stop or release must still run.
        setMaxDuration(maxDurationMs)
        setOnInfoListener { _, what, _ ->
          if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            onMaxDurationReached()
          }
        }
        setOnErrorListener { _, what, extra -> onError(what, extra) }
        prepare()
      }
    } catch (e: Exception) {
      Log.e(TAG, "MediaRecorder prepare failed", e)
      recorder.release()
      return false
    }

    // Registered before createVirtualDisplay, which recent Android versions require.
    mediaProjection.registerCallback(projectionCallback, null)

    virtualDisplay = mediaProjection.createVirtualDisplay(
      "TelvetorDebugFeedback",
      width,
      height,
      density,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
      recorder.surface,
      null,
      null,
    )

    try {
      recorder.start()
    } catch (e: Exception) {
      Log.e(TAG, "MediaRecorder start failed", e)
      runCatching { mediaProjection.unregisterCallback(projectionCallback) }
      virtualDisplay?.release()
      virtualDisplay = null
      recorder.release()
      return false
    }

    mediaRecorder = recorder
    isRecording = true
    return true
  }

  fun stop() {
    if (!isRecording) return
    // Cleared first so any repeated or callback-driven call returns early.
    isRecording = false

    // Each step is guarded separately so a throwing stop, as when no frames were captured, does
    // not skip the releases.
    runCatching { mediaRecorder?.stop() }
    runCatching { mediaRecorder?.reset() }
    runCatching { mediaRecorder?.release() }
    mediaRecorder = null

    runCatching { virtualDisplay?.release() }
    virtualDisplay = null

    runCatching { mediaProjection.unregisterCallback(projectionCallback) }
  }

  fun release() {
    stop()
    // Unlike stop, this also ends the MediaProjection itself.
    runCatching { mediaProjection.stop() }
  }

  @Suppress("DEPRECATION")
  private fun getDisplayMetrics(): DisplayMetrics {
    val metrics = DisplayMetrics()
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Real metrics include system bar areas, so the full physical screen is captured.
    wm.defaultDisplay.getRealMetrics(metrics)
    return metrics
  }

  companion object {
    private const val TAG = "TelvetorDebugFeedback"
  }
}
