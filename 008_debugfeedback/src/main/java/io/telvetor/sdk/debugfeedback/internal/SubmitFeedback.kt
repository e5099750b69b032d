package io.telvetor.sdk.debugfeedback.internal

import android.content.Context
import android.graphics.Bitmap
import io.telvetor.annotation.Annotation
import io.telvetor.annotation.toAnnotationData
import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.sdk.debugfeedback.consent.ConsentSelectionMapper
import io.telvetor.sdk.debugfeedback.consent.ConsentStore
import io.telvetor.sdk.debugfeedback.consent.ReportFileCollector
import io.telvetor.sdk.debugfeedback.consent.ReportPolicyResolver
import io.telvetor.sdk.debugfeedback.consent.ScreenshotRetentionPolicy
import io.telvetor.sdk.debugfeedback.consent.reportFileProducers
import io.telvetor.sdk.debugfeedback.issues.BugReportRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the issue and attempts to send it to the Desktop companion.
 *
 * The Desktop send is attempted even when [BugReportRepository] is not initialized (SDK not started);
 * a status message tells the user whether the send was started.
 */
internal suspend fun submitFeedback(
    annotations: List<Annotation>,
    checksSnapshot: Map<ReportDataCategory, Boolean>,
    consentStore: ConsentStore,
    captured: PreparedFeedback,
    text: String,
    screen: String?,
    appVersion: String?,
    finalAudio: File?,
    bitmap: Bitmap,
    context: Context,
) {
    val annotationDtos =
        if (annotations.isNotEmpty())
            annotations.mapIndexed { index, annotation ->
                val ad = annotation.toAnnotationData(bitmap.width, bitmap.height, "ann_$index")
                AnnotationDto(
                    id    = ad.id,
                    type  = ad.type.name.lowercase(),
                    label = ad.label,
                    text  = ad.text,
                    color = ad.color,
                    geometry = AnnotationGeometryDto(
                        isNormalized = true,
                        fromX        = ad.geometry.fromX,
                        fromY        = ad.geometry.fromY,
                        toX          = ad.geometry.toX,
                        toY          = ad.geometry.toY,
                    ),
                )
            }
        else emptyList()

    // Derive consent selection before sending — drives file collection
    val consent = ConsentSelectionMapper.fromChecks(checksSnapshot)
    // The override is stored before files are collected, and whether or not the send later starts.
    ReportPolicyResolver.saveOverride(consentStore, consent.override)

    // Collect extra files for opted-in categories
    val preparedFiles = ReportFileCollector.collect(
        captured.taskId,
        consent.consentCategories,
        reportFileProducers(),
    )

    // Persist the screenshot for SDK-side history and attach it to the send only when
    // screenshot consent is enabled for this send.
    val screenshotConsented = ScreenshotRetentionPolicy.isScreenshotConsented(consent.consentCategories)
    val screenshotSourceFile = captured.screenshot
    // The screenshot is stored in history only when the repository is initialized, a captured file
    // exists and screenshot consent is given; if any is missing, storing is skipped but the
    // Desktop send still runs.
    if (BugReportRepository.isInitialized() && screenshotSourceFile != null && screenshotConsented) {
        BugReportRepository.saveScreenshot(captured.taskId, screenshotSourceFile.readBytes(), text, System.currentTimeMillis(), annotationDtos)
    }

    val timelineSnapshotJson = DebugFeedbackSenderAndroid.buildTimelineSnapshotJson(captured.taskId)

    // Without screenshot consent no path is sent, even when a captured file exists.
    val consentedScreenshotPaths = if (screenshotConsented) {
        listOfNotNull(screenshotSourceFile?.absolutePath)
    } else {
        emptyList()
    }

    val result = DebugFeedbackSender.send(
        taskId              = captured.taskId,
        description         = text,
        screen              = screen,
        appVersion          = appVersion,
        screenshotPaths     = consentedScreenshotPaths,
        audioPath           = finalAudio?.absolutePath,
        timelineSnapshotJson = timelineSnapshotJson,
        annotations         = annotationDtos,
        consentCategories   = consent.consentCategories,
        extraFiles          = preparedFiles,
        onDelivered         = { delivered -> deliverResult(captured, context, delivered) },
    )

    // Without screenshot consent the capture is neither sent nor kept.
    if (!screenshotConsented) screenshotSourceFile?.delete()

    // A null result means the send was not started. The issue counts as saved in both cases.
    val msg = if (result != null) "Issue saved — sending to Desktop…"
              else                "Issue saved — not connected to Desktop"
    // The status message is always shown on the main dispatcher, whatever context this function
    // was called from.
    withContext(Dispatchers.Main) { showToast(context, msg) }
}
