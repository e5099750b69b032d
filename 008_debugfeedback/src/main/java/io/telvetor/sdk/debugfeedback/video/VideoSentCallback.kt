/*
 * Ends a video send by showing a short toast, either the sent message with the task id or a
 * not-connected notice, then finishing the activity.
 */
package io.telvetor.sdk.debugfeedback.video

import android.widget.Toast

import io.telvetor.sdk.debugfeedback.internal.Strings

internal class VideoSentCallback(private val delivered: Boolean, private val taskId: String, private val activity: RecorderActivity) {
    operator fun invoke() {
        val msg = if (delivered) Strings.videoFeedbackSent(taskId) else Strings.notConnected
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); activity.finish()
    }
}
