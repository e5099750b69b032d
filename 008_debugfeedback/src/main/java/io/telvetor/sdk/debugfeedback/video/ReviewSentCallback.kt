/*
 * Finishes a review send on RecorderActivity: it clears the sending flag, shows a short toast
 * saying whether delivery succeeded, then closes the activity.
 */
package io.telvetor.sdk.debugfeedback.video

import android.widget.Toast

import io.telvetor.sdk.debugfeedback.internal.Strings

class ReviewSentCallback(private val activity: RecorderActivity, private val delivered: Boolean, private val taskId: String) {
    operator fun invoke() {
        activity.sending = false
        val msg = if (delivered) Strings.videoFeedbackSent(taskId) else Strings.notConnected
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); activity.finish()
    }
}
