package io.telvetor.sdk.debugfeedback.platform

/**
 * Voice-note recorder for the bug-report sheet. On Android an instance is
 * obtained through the [rememberAudioRecorder] Composable.
 */
interface AudioRecorder {
    /**
     * On Android this is backed by Compose state, so Composables reading it recompose when
     * recording starts or stops.
     */
    val isRecording: Boolean

    /**
     * Begin recording. Returns `true` if recording started (or is already
     * running), `false` otherwise. If the permission isn't granted yet, a
     * permission prompt is requested and the user should retry.
     */
    fun start(): Boolean

    /**
     * Stop recording and finalise the output file. Returns the absolute
     * filesystem path of the recording, or `null` if recording hadn't
     * started.
     */
    fun stop(): String?

    /** Cancel recording and delete the in-progress file. */
    fun cancel()
}
