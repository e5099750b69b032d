@file:JvmName("AskScreenshotBakerKt")

package io.telvetor.sdk.debugfeedback.askai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.telvetor.annotation.Annotation
import io.telvetor.annotation.exportBakedImage
import io.telvetor.annotation.toAnnotationData
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

/**
 * Bake the user's annotations into the screenshot, downscale it to at most
 * 1280px on its longest side and write it to the cache dir, returning the file
 * path for the Ask AI payload. Uses the original bytes if there are no
 * annotations or the bake yields nothing.
 */
fun bakeAnnotatedScreenshotForAsk(
    originalBytes: ByteArray,
    annotations: List<Annotation>,
    srcWidth: Int,
    srcHeight: Int,
    cacheDir: File,
): String {
    val baked = if (annotations.isEmpty()) {
        originalBytes
    } else {
        // Ids are index-based (ann_0, ann_1, and so on), so they are unique within one bake.
        val data = annotations.mapIndexed { i, a -> a.toAnnotationData(srcWidth, srcHeight, "ann_$i") }
        exportBakedImage(originalBytes, data, srcWidth, srcHeight) ?: originalBytes
    }
    val scaled = downscalePng(baked, maxDim = 1280)
    // Fixed name: each call overwrites the previous screenshot.
    val out = File(cacheDir, "telvetor-ask-screenshot.png")
    out.writeBytes(scaled)
    return out.absolutePath
}

private fun downscalePng(bytes: ByteArray, maxDim: Int): ByteArray {
    // Bytes that do not decode are returned as-is, unscaled.
    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
    val longest = max(src.width, src.height)
    val out = if (longest <= maxDim) {
        src
    } else {
        // E.g. 2560x1440 gives ratio 0.5 and 1280x720; coerceAtLeast(1) keeps an extreme strip
        // like 4000x2 from scaling to height 0.
        val ratio = maxDim.toFloat() / longest
        Bitmap.createScaledBitmap(
            src,
            (src.width * ratio).toInt().coerceAtLeast(1),
            (src.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
    }
    val stream = ByteArrayOutputStream()
    out.compress(Bitmap.CompressFormat.PNG, 100, stream)
    return stream.toByteArray()
}
