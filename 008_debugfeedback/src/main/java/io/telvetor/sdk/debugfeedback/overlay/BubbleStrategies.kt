package io.telvetor.sdk.debugfeedback.overlay

import android.app.Service

/** How the bubble takes a screenshot. */
interface ScreenshotStrategy {
    /** Null when nothing could be captured. */
    suspend fun capture(service: Service): ScreenshotResult?
}

sealed class ScreenshotResult {
    /** A screenshot written to [path] for the report [taskId]. */
    data class FilePath(val path: String, val taskId: String) : ScreenshotResult()

    /** A screenshot held in memory. */
    class Bytes(val bytes: ByteArray) : ScreenshotResult()
}

/** How the bubble records the screen; progress arrives through [setEventListener]. */
interface RecordingStrategy {
    fun start(service: Service)
    fun stop(service: Service)
    fun release()
    fun setEventListener(listener: ((RecordingEvent) -> Unit)?)
}

sealed class RecordingEvent {
    data object Stopped : RecordingEvent()
    data object MaxDurationReached : RecordingEvent()
    data class Error(val message: String) : RecordingEvent()
    /** The recording is finished and written to [path]. */
    data class Completed(val path: String) : RecordingEvent()
}

/** An entry of [BubbleMenuView]; [key] lets the service relabel or hide it later. */
internal data class MenuItem(val key: String, val emoji: String, val label: String, val onClick: () -> Unit)
