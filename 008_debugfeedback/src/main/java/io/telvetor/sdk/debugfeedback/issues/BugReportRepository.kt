package io.telvetor.sdk.debugfeedback.issues

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import io.telvetor.sdk.debugfeedback.internal.AnnotationDto
import io.telvetor.sdk.debugfeedback.platform.bugReportsDir
import io.telvetor.sdk.debugfeedback.platform.generateThumbnail
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The local issues inbox: one `<id>.json` [BugReport] per report under
 * [bugReportsDir], next to its `<id>.jpg` screenshot and `<id>_thumb.jpg` thumbnail.
 * Usable once [init] ran (after `initFileSystem`).
 */
internal object BugReportRepository {
    private const val THUMBNAIL_WIDTH = 320

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Any()
    @Volatile private var initialized = false

    /** A stored report: its JSON as written and the path of its screenshot, if it has one. */
    class StoredReport(val reportJson: String, val imagePath: String?)

    fun init() {
        File(bugReportsDir()).mkdirs()
        initialized = true
    }

    fun isInitialized(): Boolean = initialized

    fun getBasePath(): String = bugReportsDir()

    /**
     * Stores a screenshot report: the image, its thumbnail and the [BugReport] JSON, with
     * [arrowInstructions] as the description and the [annotations] drawn on it. Returns the stored report.
     */
    fun saveScreenshot(taskId: String, screenshotBytes: ByteArray, arrowInstructions: String, capturedAtMillis: Long, annotations: List<AnnotationDto> = emptyList()): BugReport {
        val base = getBasePath()
        val imageName = "$taskId.jpg"
        File(base, imageName).writeBytes(screenshotBytes)
        val thumbName = generateThumbnail(screenshotBytes, THUMBNAIL_WIDTH)?.let { thumb ->
            "${taskId}_thumb.jpg".also { File(base, it).writeBytes(thumb) }
        }
        val report = BugReport(
            id = taskId,
            type = BugReport.Type.SCREENSHOT,
            createdAt = capturedAtMillis,
            description = arrowInstructions,
            imageFileName = imageName,
            thumbnailFileName = thumbName,
            annotations = annotations,
        )
        write(report)
        return report
    }

    /** Every stored report, newest first; unreadable files are skipped. */
    fun getAll(): List<BugReport> = synchronized(lock) {
        File(getBasePath()).listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { f -> runCatching { json.decodeFromString(BugReport.serializer(), f.readText()) }.getOrNull() }
            .sortedByDescending { it.createdAt }
    }

    fun read(taskId: String): StoredReport? {
        val reportJson = synchronized(lock) { reportFile(taskId).takeIf { it.exists() }?.readText() } ?: return null
        val report = runCatching { json.decodeFromString(BugReport.serializer(), reportJson) }.getOrNull()
        return StoredReport(reportJson, report?.let { getImageFile(it)?.absolutePath })
    }

    fun getImageFile(report: BugReport): File? = report.imageFileName?.let { File(getBasePath(), it) }

    fun getThumbnailFile(report: BugReport): File? = report.thumbnailFileName?.let { File(getBasePath(), it) }

    fun markSent(id: String) {
        synchronized(lock) {
            val file = reportFile(id)
            if (!file.exists()) return
            val report = runCatching { json.decodeFromString(BugReport.serializer(), file.readText()) }.getOrNull() ?: return
            write(report.copy(sentToDesktop = true))
        }
    }

    /** Removes the report and every file it names. */
    fun delete(id: String) {
        synchronized(lock) {
            val file = reportFile(id)
            val report = runCatching { json.decodeFromString(BugReport.serializer(), file.readText()) }.getOrNull()
            listOfNotNull(report?.imageFileName, report?.thumbnailFileName, report?.videoFileName, report?.audioFileName)
                .forEach { File(getBasePath(), it).delete() }
            file.delete()
        }
    }

    private fun write(report: BugReport) {
        synchronized(lock) { reportFile(report.id).writeText(json.encodeToString(BugReport.serializer(), report)) }
    }

    private fun reportFile(id: String) = File(getBasePath(), "$id.json")
}

/** Decodes the image file at [path] for Compose; null when there is none or it doesn't decode. */
internal fun decodeBitmapFileToImageBitmap(path: String?): ImageBitmap? =
    path?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap()

/** Reloads [reports] from the inbox off the main thread. */
internal fun refresh(scope: CoroutineScope, reports: MutableState<List<BugReport>>) {
    scope.launch(Dispatchers.IO) {
        val all = BugReportRepository.getAll()
        withContext(Dispatchers.Main) { reports.value = all }
    }
}
