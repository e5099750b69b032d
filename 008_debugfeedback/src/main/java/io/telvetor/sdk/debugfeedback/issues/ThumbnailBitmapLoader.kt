/*
 * Loads a report's thumbnail from disk as a Compose ImageBitmap, ignoring the given scope.
 */
package io.telvetor.sdk.debugfeedback.issues

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope

private class ThumbnailBitmapLoader(private val report: BugReport) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): ImageBitmap? {
        // Null is returned when the report has no thumbnail file or when decoding fails.
        val thumbFile = BugReportRepository.getThumbnailFile(report) ?: return null
        val bmp = BitmapFactory.decodeFile(thumbFile.absolutePath) ?: return null
        return bmp.asImageBitmap()
    }
}
