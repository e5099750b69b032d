/*
 * Encodes the bitmap to JPEG, has renderAnnotations draw on those bytes and decodes the result,
 * falling back to the input when either step yields null.
 */
package io.telvetor.sdk.debugfeedback.annotation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.telvetor.annotation.Annotation
import io.telvetor.annotation.renderAnnotations
import java.io.ByteArrayOutputStream

/** Render annotations onto the bitmap; returns the original bitmap when nothing could be rendered. */
fun renderAnnotationsOnBitmap(bitmap: Bitmap, annotations: List<Annotation>): Bitmap {
    if (annotations.isEmpty()) return bitmap
    val stream = ByteArrayOutputStream()
    // JPEG at quality 95 is lossy, so rendered output loses some detail.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
    val imageBytes = stream.toByteArray()
    val updated = renderAnnotations(imageBytes, annotations) ?: return bitmap
    return BitmapFactory.decodeByteArray(updated, 0, updated.size) ?: bitmap
}
