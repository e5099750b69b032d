package io.telvetor.sdk.debugfeedback

import android.app.Activity
import android.os.Bundle
import io.telvetor.sdk.debugfeedback.overlay.FloatingBubbleService

/**
 * Target of the app shortcut. Starts the overlay and, if that succeeds, opens
 * the floating bubble menu, then finishes right away.
 */
class TelvetorShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TelvetorDebugFeedbackSdk.startOverlay(this)) {
            FloatingBubbleService.openMenu(this)
        }
        // Runs even when the overlay failed to start, so this activity never stays open.
        finish()
    }
}
