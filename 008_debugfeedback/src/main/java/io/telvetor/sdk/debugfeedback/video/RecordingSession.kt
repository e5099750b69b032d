package io.telvetor.sdk.debugfeedback.video

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The screen recording in progress, shared between [RecordingForegroundService] (which owns the
 * recorder) and the screens that start and stop it. Events reach every listener (the recorder
 * screen and the bubble) on the main thread.
 */
internal object RecordingSession {
    sealed interface Event {
        data object Stopped : Event
        data object MaxDurationReached : Event
        data class Error(val message: String) : Event
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var recorder: ScreenRecorder? = null
    private val listeners = CopyOnWriteArraySet<(Event) -> Unit>()

    /** The file the current (or last) recording writes to. */
    @Volatile var outputFile: File? = null
        private set

    fun currentRecorder(): ScreenRecorder? = recorder

    fun addListener(listener: (Event) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Event) -> Unit) {
        listeners.remove(listener)
    }

    fun started(recorder: ScreenRecorder, outputFile: File) {
        this.recorder = recorder
        this.outputFile = outputFile
    }

    /** The recorder is gone; [event] says why. */
    fun ended(event: Event) {
        recorder = null
        emit(event)
    }

    fun emit(event: Event) {
        mainHandler.post { listeners.forEach { it(event) } }
    }
}
