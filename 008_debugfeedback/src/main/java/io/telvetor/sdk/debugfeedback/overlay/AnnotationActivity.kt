/*
 * Shows a captured screenshot for annotation and turns the user's arrows, typed description,
 * optional voice note and consent choices into an issue report. The companion launcher passes a
 * task id and a screenshot path. onCreate checks both, decodes the bitmap and seeds the consent
 * checkboxes from the stored selection, then hands Compose-backed state fields to the annotation
 * screen. The screen's callbacks drive the audio recorder, and on send the report is built and
 * sent on an IO coroutine before a main-thread toast and finish. Dismissing deletes the recording
 * and the screenshot, and onDestroy cancels any live recording and the coroutine scope.
 */
package io.telvetor.sdk.debugfeedback.overlay

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import io.telvetor.annotation.Annotation
import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.annotation.toAnnotationData
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.consent.ConsentSelectionMapper
import io.telvetor.sdk.debugfeedback.consent.ReportFileCollector
import io.telvetor.sdk.debugfeedback.consent.ReportPolicyResolver
import io.telvetor.sdk.debugfeedback.consent.ScreenshotRetentionPolicy
import io.telvetor.sdk.debugfeedback.consent.createConsentStore
import io.telvetor.sdk.debugfeedback.consent.reportFileProducers
import io.telvetor.sdk.debugfeedback.internal.AnnotationDto
import io.telvetor.sdk.debugfeedback.internal.AnnotationGeometryDto
import io.telvetor.sdk.debugfeedback.internal.AudioRecorderHelper
import io.telvetor.sdk.debugfeedback.internal.DebugFeedbackSender
import io.telvetor.sdk.debugfeedback.internal.DebugFeedbackSenderAndroid
import io.telvetor.sdk.debugfeedback.internal.PreparedFeedback
import io.telvetor.sdk.debugfeedback.internal.deliverResult
import io.telvetor.sdk.debugfeedback.issues.BugReportRepository
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkTheme
import io.telvetor.sdk.debugfeedback.video.RecorderActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen activity that lets the user annotate a captured screenshot
 * and submit it as an issue report.
 *
 * The user draws **arrows** (each with an inline text label) and can start/stop
 * a voice recording before submitting or rejecting the report.
 */
class AnnotationActivity : ComponentActivity() {

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope. The send coroutine runs
     * here and is cancelled by onDestroy if the activity goes away before that coroutine reaches
     * finish().
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * One recorder instance is shared by the toggle, send, dismiss and destroy paths. Which of
     * stop() or cancel() gets called depends on isRecording.
     */
    private val audioRecorder = AudioRecorderHelper()

    /**
     * These properties are Compose state, so changing them recomposes AnnotationScreen.
     * isRecording must stay in step with the recorder's real state, or stop and cancel would be
     * called on the wrong branch.
     */
    private var isRecording: Boolean by mutableStateOf(false)
    /**
     * Holds the last finished recording. It is set to null when a new recording starts, so a stale
     * file is neither shown in the label nor sent.
     */
    private var audioFile: File? by mutableStateOf(null)
    /**
     * Set from the current permission in onCreate and updated by the permission callback below.
     */
    private var micGranted: Boolean by mutableStateOf(false)
    /**
     * Read into a local at send time, so edits made after tapping send do not reach the report.
     */
    private var description: String by mutableStateOf("")

    /** Mutable consent category checks — updated by the user. */
    private val categoryChecks = mutableStateMapOf<ReportDataCategory, Boolean>()

    /**
     * The result callback only records the grant. Recording does not start by itself, so after
     * granting, the user must tap record again.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        micGranted = granted
        // A denial leaves micGranted false, so the next tap asks for the permission again.
        if (!granted) {
            Toast.makeText(this, "Microphone permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * launch writes these keys and onCreate reads them back, so the two must match.
         */
        private const val EXTRA_TASK_ID = "task_id"
        private const val EXTRA_SCREENSHOT_PATH = "screenshot_path"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
         * application context.
         */
        fun launch(context: Context, taskId: String, screenshotPath: String) {
            val intent = Intent(context, AnnotationActivity::class.java).apply {
                putExtra(EXTRA_TASK_ID, taskId)
                putExtra(EXTRA_SCREENSHOT_PATH, screenshotPath)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Check if mic permission was already granted
        micGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

        // Each check on the inputs calls finish and returns before setContent, so nothing is
        // rendered. The order is task id, then path, then file existence, then decoding.
        val taskId = intent.getStringExtra(EXTRA_TASK_ID)
        if (taskId == null) {
            finish()
            return
        }

        val screenshotPath = intent.getStringExtra(EXTRA_SCREENSHOT_PATH)
        if (screenshotPath == null) {
            finish()
            return
        }

        val screenshotFile = File(screenshotPath)
        if (!screenshotFile.exists()) {
            finish()
            return
        }

        // decodeFile yields null when the file cannot be decoded as an image.
        val screenshotBitmap = BitmapFactory.decodeFile(screenshotPath)
        if (screenshotBitmap == null) {
            finish()
            return
        }

        // The config is read once here. Its screenNameProvider is only invoked later, at send
        // time, inside the IO coroutine.
        val config = TelvetorDebugFeedbackSdk.currentConfig()
        val consentStore = createConsentStore()

        // Seed the consent selection from the last-used value
        val seedSelection = ReportPolicyResolver.resolveSeed(consentStore)
        // The checks are filled before setContent, so the first composition already shows the
        // last-used selection.
        categoryChecks.putAll(ConsentSelectionMapper.toChecks(seedSelection))

        setContent {
            TelvetorSdkTheme {
                // The audio label uses integer division. For example, a 5000-byte file shows as
                // 5000 / 1024 = 4 KB, and anything under 1024 bytes shows 0 KB.
                val audioStatusLabel = when {
                    isRecording -> "Recording…"
                    // The file length is read again on each recomposition of this block.
                    audioFile != null -> "Audio: ${audioFile!!.length() / 1024} KB"
                    else -> "No audio"
                }

                io.telvetor.sdk.debugfeedback.annotation.AnnotationScreen(
                    screenshotBitmap = screenshotBitmap,
                    description = description,
                    onDescriptionChange = { description = it },
                    isRecording = isRecording,
                    audioLabel = audioStatusLabel,
                    onToggleRecord = {
                        if (isRecording) {
                            // The returned file becomes the recording shown in the label and later
                            // sent.
                            audioFile = audioRecorder.stop()
                            isRecording = false
                        } else {
                            if (!micGranted) {
                                // When the permission is missing, this tap only asks for it, and
                                // nothing is recorded yet.
                                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            } else {
                                // start returns null when recording could not begin. In that case
                                // isRecording stays false and the previous audioFile is kept.
                                val recordingFile = audioRecorder.start(this@AnnotationActivity, taskId)
                                if (recordingFile != null) {
                                    isRecording = true
                                    // The earlier recording is dropped from state here, but its
                                    // file is not deleted.
                                    audioFile = null
                                } else {
                                    Toast.makeText(this@AnnotationActivity, "Failed to start recording", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                    onRecordVideo = {
                        finish()
                        RecorderActivity.launch(this@AnnotationActivity)
                    },
                    categoryChecks = categoryChecks,
                    onCategoryToggle = { category, checked ->
                        categoryChecks[category] = checked
                    },
                    onSend = { annotations ->
                        // Resolve the current consent state and persist it for next seed
                        val consentState = ConsentSelectionMapper.fromChecks(categoryChecks.toMap())
                        ReportPolicyResolver.saveOverride(consentStore, consentState.override)

                        val screenWidth = screenshotBitmap.width.toFloat()
                        val screenHeight = screenshotBitmap.height.toFloat()

                        val typedDescription = description
                        // Stop recording if in progress
                        val finalAudioFile = if (isRecording) {
                            // The recording is stopped on the main thread before the IO coroutine
                            // starts, so the finished file's path is fixed before the report is
                            // built.
                            val recordedFile = audioRecorder.stop()
                            isRecording = false
                            recordedFile
                        } else {
                            audioFile
                        }

                        activityScope.launch(Dispatchers.IO) {
                            // 1. Convert annotations to DTOs
                            val annotationDtos = annotations.mapIndexed { index, annotation ->
                                val data = annotation.toAnnotationData(
                                    screenWidth = screenWidth,
                                    screenHeight = screenHeight,
                                    id = "ann_$index",
                                )
                                // Ids follow list order ("ann_0", "ann_1", …). Geometry is flagged
                                // as normalized, and the converter was given the bitmap's width
                                // and height as the screen size.
                                AnnotationDto(
                                    id = data.id,
                                    type = data.type.name.lowercase(),
                                    label = data.label,
                                    text = data.text,
                                    color = data.color,
                                    geometry = AnnotationGeometryDto(
                                        isNormalized = true,
                                        fromX = data.geometry.fromX,
                                        fromY = data.geometry.fromY,
                                        toX = data.geometry.toX,
                                        toY = data.geometry.toY,
                                    ),
                                )
                            }

                            // 2. Build combined instructions from arrow annotations
                            //    with a non-blank label
                            val instructions = annotations
                                .filterIsInstance<Annotation.Arrow>()
                                .filter { !it.label.isNullOrBlank() }
                                .joinToString("\n") {
                                    // The mask drops alpha from the ARGB color. For example,
                                    // 0xFFFF0000 becomes 0xFF0000, giving the line "[#FF0000] Tap
                                    // here". The label is already known to be non-blank, so the
                                    // elvis fallback only satisfies nullability. If the
                                    // description is blank and no arrow has a label, reportText is
                                    // empty.
                                    val hex = "#%06X".format(0xFFFFFF and it.colorArgb)
                                    "[$hex] ${it.label ?: ""}"
                                }
                            // The typed description comes first, then the arrow comments.
                            val reportText = listOf(typedDescription, instructions).filter { it.isNotBlank() }.joinToString("\n\n")

                            // This single flag decides three things: the local save, whether the
                            // screenshot path is sent, and whether the file is deleted after
                            // sending.
                            val screenshotConsented =
                                ScreenshotRetentionPolicy.isScreenshotConsented(consentState.consentCategories)

                            // Collect the extra report files the user consented to
                            val extraFiles = ReportFileCollector.collect(
                                taskId,
                                consentState.consentCategories,
                                reportFileProducers(),
                            )

                            // 3. Save the screenshot locally when the user consented to it
                            if (BugReportRepository.isInitialized() && screenshotConsented) {
                                // Runs only when the repository is initialized and the user
                                // consented. The whole screenshot is read into memory as bytes.
                                BugReportRepository.saveScreenshot(
                                    taskId = taskId,
                                    screenshotBytes = screenshotFile.readBytes(),
                                    arrowInstructions = reportText,
                                    capturedAtMillis = System.currentTimeMillis(),
                                    annotations = annotationDtos,
                                )
                            }

                            // The timeline snapshot is taken on this IO thread, after the user
                            // tapped send.
                            val timelineJson = DebugFeedbackSenderAndroid.buildTimelineSnapshotJson(taskId)
                            // The delivery callback gets the application context rather than the
                            // activity, which is finished just below.
                            val appContext = applicationContext
                            // Without consent the send gets an empty list, so no screenshot is
                            // attached. A null sendResult later selects the "not connected" toast.
                            val consentedScreenshotPaths =
                                if (screenshotConsented) listOf(screenshotFile.absolutePath) else emptyList()

                            // 4. Send the report via DebugFeedbackSender
                            val sendResult = DebugFeedbackSender.send(
                                taskId = taskId,
                                description = reportText,
                                screen = config.screenNameProvider?.invoke(),
                                appVersion = config.appVersion,
                                screenshotPaths = consentedScreenshotPaths,
                                audioPath = finalAudioFile?.absolutePath,
                                timelineSnapshotJson = timelineJson,
                                annotations = annotationDtos,
                                consentCategories = consentState.consentCategories,
                                extraFiles = extraFiles,
                            ) { delivered -> deliverResult(PreparedFeedback(taskId, screenshotFile), appContext, delivered) }
                            // Without screenshot consent the capture is neither sent nor kept.
                            if (!screenshotConsented) screenshotFile.delete()

                            // The toast and finish must run on the main thread. The activity
                            // finishes whichever message is shown.
                            withContext(Dispatchers.Main) {
                                // The message depends only on whether send returned a non-null
                                // result. For example, a null result shows "not connected to
                                // Desktop".
                                Toast.makeText(this@AnnotationActivity, if (sendResult != null) "Issue saved — sending to Desktop…" else "Issue saved — not connected to Desktop", Toast.LENGTH_LONG).show()
                                finish()
                            }
                        }
                    },
                    onDismiss = {
                        // Stop and discard recording
                        if (isRecording) {
                            // Here cancel is used instead of stop, so the in-progress recording is
                            // discarded rather than returned.
                            audioRecorder.cancel()
                            isRecording = false
                        }
                        audioFile?.let {
                            // The finished recording is removed along with the screenshot below,
                            // so dismissing leaves none of this report's files behind.
                            if (it.exists()) it.delete()
                        }
                        audioFile = null
                        screenshotFile.delete()
                        finish()
                    },
                )
            }
        }
    }

    /**
     * This also covers leaving through onRecordVideo, which finishes the activity without stopping
     * the recorder.
     */
    override fun onDestroy() {
        if (isRecording) {
            // Cancelling stops the recorder without keeping its output.
            audioRecorder.cancel()
        }
        // Cancelling the scope also cancels a send coroutine that is still running. That
        // coroutine's main-thread toast and finish are then skipped.
        activityScope.cancel()
        // super.onDestroy runs last, after the recorder and the scope are shut down.
        super.onDestroy()
    }
}
