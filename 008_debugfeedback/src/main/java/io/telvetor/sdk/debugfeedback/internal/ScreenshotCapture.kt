package io.telvetor.sdk.debugfeedback.internal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Screenshot of the host activity: its decor view drawn into a bitmap, written as
 * `<cache>/telvetor-screenshots/<taskId>.jpg`.
 */
internal object ScreenshotCapture {
    private const val JPEG_QUALITY = 90

    suspend fun capture(activity: Activity, taskId: String): File {
        // Views may only be drawn on the main thread; the JPEG is written on IO.
        val bitmap = withContext(Dispatchers.Main) { draw(activity) }
        return withContext(Dispatchers.IO) {
            val dir = File(activity.cacheDir, "telvetor-screenshots").apply { mkdirs() }
            val file = File(dir, "$taskId.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            bitmap.recycle()
            file
        }
    }

    private fun draw(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
