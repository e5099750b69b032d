package io.telvetor.sdk.plugins.device

import io.telvetor.sdk.TelvetorContext

/**
 * Android actual for the function called on a "restartApp" message.
 */
actual fun restartApp(context: TelvetorContext) {
}
