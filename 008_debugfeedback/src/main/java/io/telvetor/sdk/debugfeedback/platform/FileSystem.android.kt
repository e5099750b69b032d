/*
 * Provides Android file helpers for bug reports, resolved against the application context stored
 * by initFileSystem. That call must run before bugReportsDir is used. generateThumbnail shrinks
 * wide images to JPEG, and the rest wrap java.io.File operations, creating parent directories
 * before writes.
 */
package io.telvetor.sdk.debugfeedback.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Reading this before initFileSystem runs throws, because the property is still uninitialised.
 */
private lateinit var appContext: Context

internal fun initFileSystem(context: Context) {
    appContext = context.applicationContext
}

internal fun bugReportsDir(): String {
    val dir = File(appContext.filesDir, "bug_reports")
    if (!dir.exists()) dir.mkdirs()
    return dir.absolutePath
}

internal fun generateThumbnail(imageBytes: ByteArray, maxWidth: Int): ByteArray? {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)

    // Only the header was decoded. Images at most maxWidth wide come back as the original bytes,
    // not re-encoded.
    if (options.outWidth <= maxWidth) return imageBytes

    val original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
    // Height scales by the same ratio: 2000x1500 with maxWidth 400 gives ratio 0.2 and a 400x300
    // thumbnail.
    val ratio = maxWidth.toFloat() / original.width
    val scaledHeight = (original.height * ratio).toInt()
    val thumb = Bitmap.createScaledBitmap(original, maxWidth, scaledHeight, true)

    val out = ByteArrayOutputStream()
    thumb.compress(Bitmap.CompressFormat.JPEG, 70, out)
    // createScaledBitmap may return the original itself, so this check ensures it is recycled only
    // once.
    if (thumb !== original) thumb.recycle()
    original.recycle()
    return out.toByteArray()
}

internal fun readFileBytes(path: String): ByteArray? {
    val file = File(path)
    return if (file.exists()) file.readBytes() else null
}

internal fun writeFileBytes(path: String, bytes: ByteArray) {
    val file = File(path)
    file.parentFile?.mkdirs()
    file.writeBytes(bytes)
}

internal fun deleteFile(path: String) {
    File(path).delete()
}

internal fun fileExists(path: String): Boolean = File(path).exists()

internal fun copyFile(src: String, dst: String): Boolean {
    val srcFile = File(src)
    if (!srcFile.exists()) return false
    val dstFile = File(dst)
    dstFile.parentFile?.mkdirs()
    srcFile.copyTo(dstFile, overwrite = true)
    return true
}
