/*
 * Decodes encoded image bytes into a Compose ImageBitmap, returning null when BitmapFactory cannot
 * decode them.
 */
package io.telvetor.sdk.debugfeedback.platform

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun decodeImageBytes(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
