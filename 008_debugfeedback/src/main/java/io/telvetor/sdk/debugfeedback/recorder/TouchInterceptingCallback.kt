package io.telvetor.sdk.debugfeedback.recorder

import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.MotionEvent
import android.view.Window

/**
 * A [Window.Callback] that hands every call to [delegate] unchanged and, for each touch that
 * ends in ACTION_UP, reports the finger's screen coordinates to [onTap] first.
 */
internal class TouchInterceptingCallback(
    private val delegate: Window.Callback,
    private val onTap: (rawX: Float, rawY: Float) -> Unit,
) : Window.Callback by delegate {

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A failing listener must never break the host's touch handling.
        if (event.actionMasked == MotionEvent.ACTION_UP) runCatching { onTap(event.rawX, event.rawY) }
        return delegate.dispatchTouchEvent(event)
    }

    // Delegation skips Java default methods, so these two are forwarded by hand.
    override fun onProvideKeyboardShortcuts(data: MutableList<KeyboardShortcutGroup>?, menu: Menu?, deviceId: Int) =
        delegate.onProvideKeyboardShortcuts(data, menu, deviceId)

    override fun onPointerCaptureChanged(hasCapture: Boolean) = delegate.onPointerCaptureChanged(hasCapture)
}
