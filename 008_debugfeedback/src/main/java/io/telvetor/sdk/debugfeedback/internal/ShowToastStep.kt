package io.telvetor.sdk.debugfeedback.internal

import android.content.Context
import android.widget.Toast

/**
 * Transient toast showing the given message.
 */
internal fun showToast(context: Context, msg: String) {
  // Toast needs a Looper thread, so call this from the main thread.
  Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
