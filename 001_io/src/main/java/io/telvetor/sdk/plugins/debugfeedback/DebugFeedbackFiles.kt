package io.telvetor.sdk.plugins.debugfeedback

/**
 * File names used for a debug-feedback task. Screenshots after the first append `_<index>`.
 */
object DebugFeedbackFiles {
    /**
     * Index 0 uses this name as is, so index 1 becomes `screenshot_1.jpg`.
     */
    const val SCREENSHOT: String = "screenshot.jpg"
    const val AUDIO: String = "audio.m4a"
    const val VIDEO: String = "video.mp4"

    /** Filename for a screenshot at [index] (0-based). */
    fun screenshotFileName(index: Int): String =
        if (index == 0) SCREENSHOT else "screenshot_$index.jpg"
}
