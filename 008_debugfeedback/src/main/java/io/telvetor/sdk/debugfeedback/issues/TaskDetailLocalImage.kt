/*
 * Finds the stored report whose id matches the task and decodes its image file after running the
 * bytes and annotations through bakeAnnotations. It then sets the report, the image and a loaded
 * flag on the main thread.
 */
package io.telvetor.sdk.debugfeedback.issues

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the stored report for [taskId] and its annotated screenshot, then publishes both on the main thread. */
internal suspend fun loadTaskLocalImage(
    taskId: String,
    report: MutableState<BugReport?>,
    localImage: MutableState<ImageBitmap?>,
    localLoaded: MutableState<Boolean>
) {
    // If the repository is not initialized or has no matching id, the report and image stay null,
    // but the loaded flag still becomes true.
    val found = if (BugReportRepository.isInitialized()) {
        BugReportRepository.getAll().firstOrNull { it.id == taskId }
    } else null

    val bitmap = found?.let { r ->
        BugReportRepository.getImageFile(r)?.takeIf { it.exists() }?.let { file ->
            val raw = file.readBytes()
            // If baking returns null, the raw file bytes are decoded instead.
            val baked = bakeAnnotations(raw, r.annotations) ?: raw
            BitmapFactory.decodeByteArray(baked, 0, baked.size)?.asImageBitmap()
        }
    }

    withContext(Dispatchers.Main) {
        report.value = found
        localImage.value = bitmap
        localLoaded.value = true
    }
}
