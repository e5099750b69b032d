package io.telvetor.sdk.debugfeedback.internal

import android.content.Context
import android.widget.Toast

/**
 * Toast surfaced when Desktop delivery fails after submit.
 */
internal fun showDeliveryFailure(context: Context) {
  // deliverResult calls this on Dispatchers.Main, since Toast needs a Looper thread.
  Toast.makeText(
    context,
    "Couldn't deliver to Desktop \u2014 resend from Issues",
    Toast.LENGTH_SHORT,
  ).show()
}
