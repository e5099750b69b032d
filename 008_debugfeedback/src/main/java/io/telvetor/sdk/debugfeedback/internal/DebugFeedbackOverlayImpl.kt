/*
 * Draws a draggable bug-report button over the app and, once a capture is ready, swaps it for an
 * annotation screen where the user writes a description, records audio, ticks data categories and
 * sends. A button tap runs triggerCapture, which checks for a bound activity and overlay
 * permission, then hands the prepared and visibility state holders to captureAndPrepare on an IO
 * coroutine. The annotation screen appears only while showAnnotation is true and prepared is
 * non-null. Sending snapshots the current state, resets the UI at once and runs submitFeedback in
 * the background, while dismiss clears state and deletes the temporary screenshot and audio files.
 */
package io.telvetor.sdk.debugfeedback.internal

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import io.telvetor.annotation.Annotation
import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.annotation.AnnotationScreen
import io.telvetor.sdk.debugfeedback.consent.createConsentStore
import io.telvetor.sdk.debugfeedback.overlay.OverlayPermissionHelper
import io.telvetor.sdk.debugfeedback.video.RecorderActivity
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun DebugFeedbackOverlayImpl() {
    val config = TelvetorDebugFeedbackSdk.currentConfig()
    // A disabled config returns before any state is remembered, so nothing is drawn at all.
    if (!config.enabled) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The State objects are kept as well as their delegates because triggerCapture passes them to
    // the background capture, which works outside this composition.
    val showAnnotationState = remember { mutableStateOf(false) }
    var showAnnotation by showAnnotationState
    var description by remember { mutableStateOf("") }
    val preparedState = remember { mutableStateOf<PreparedFeedback?>(null) }
    var prepared by preparedState
    val consentStore = remember { createConsentStore() }
    val categoryChecks = remember { mutableStateMapOf<ReportDataCategory, Boolean>() }
    val audioRecorder = remember { AudioRecorderHelper() }
    var audioFile by remember { mutableStateOf<File?>(null) }
    var isRecording by remember { mutableStateOf(false) }
    // Read once at first composition; after that only the permission launcher's result updates it.
    var micGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micGranted = granted
        if (!granted) {
            Toast.makeText(context, "Microphone permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    // When the overlay leaves composition the recorder is released and the flag cleared, so a
    // recording does not outlive the UI.
    DisposableEffect(Unit) { onDispose { audioRecorder.release(); isRecording = false } }

    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }

    // Any running recording is cancelled here, and its file is not deleted by this method because
    // starting a recording sets audioFile to null; only a finished recording's file is removed.
    fun dismiss() {
        showAnnotation = false
        description = ""
        prepared?.screenshot?.takeIf { it.exists() }?.delete()
        prepared = null
        if (isRecording) { audioRecorder.cancel(); isRecording = false }
        audioFile?.takeIf { it.exists() }?.delete()
        audioFile = null
    }

    fun triggerCapture() {
        val activity = TelvetorDebugFeedbackSdk.currentActivity()
        if (activity == null) {
            Toast.makeText(context, "Telvetor: no activity bound", Toast.LENGTH_SHORT).show()
            return
        }
        // Without overlay permission this starts the overlay flow and returns, so the user has to
        // tap the button again afterwards.
        if (!OverlayPermissionHelper.canDrawOverlays(activity)) {
            TelvetorDebugFeedbackSdk.startOverlay(activity)
            return
        }
        // The id is made before the coroutine starts and later reaches the recorder through
        // p.taskId.
        val taskId = generateTaskId()
        scope.launch(Dispatchers.IO) {
            captureAndPrepare(activity, taskId, consentStore, categoryChecks, preparedState, showAnnotationState)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (!showAnnotation) {
            FloatingActionButton(
                onClick = { triggerCapture() },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(56.dp)
                    .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
                    .pointerInput(Unit) {
                        // Each drag delta in pixels adds to the offset, which applies after
                        // alignment and padding, so the button moves relative to its bottom-end
                        // spot; dragging 30 px left and 10 px up gives an offset of (-30, -10).
                        detectDragGestures { change, drag ->
                            change.consume()
                            offsetX += drag.x
                            offsetY += drag.y
                        }
                    }
            ) { Icon(Icons.Default.BugReport, contentDescription = "Report bug") }
        }

        val p = prepared
        if (showAnnotation && p != null) {
            // Keyed on the screenshot file, so it decodes once per capture rather than on each
            // recomposition; a missing or undecodable file yields null and leads to the else
            // branch.
            val bitmap = remember(p.screenshot) {
                p.screenshot?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }
            }
            if (bitmap != null) {
                AnnotationScreen(
                    screenshotBitmap = bitmap,
                    description = description,
                    onDescriptionChange = { description = it },
                    isRecording = isRecording,
                    audioLabel = when {
                        isRecording -> "Recording…"
                        // Bytes are integer-divided by 1024, so a 5000-byte file shows as "Audio:
                        // 4 KB".
                        audioFile != null -> "Audio: ${audioFile?.length()?.div(1024)} KB"
                        else -> "No audio"
                    },
                    onToggleRecord = {
                        when {
                            // Stopping takes priority; without mic permission a tap only asks for
                            // it, and the user must tap again once it is granted to start.
                            isRecording -> { audioFile = audioRecorder.stop(); isRecording = false }
                            !micGranted -> audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            else -> {
                                val out = audioRecorder.start(context, p.taskId)
                                // On a successful start the previous file reference is dropped so
                                // the label switches to the recording text.
                                if (out != null) { isRecording = true; audioFile = null }
                                else Toast.makeText(context, "Failed to start recording", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    onRecordVideo = {
                        dismiss()
                        RecorderActivity.launch(context)
                    },
                    categoryChecks = categoryChecks,
                    onCategoryToggle = { cat, granted -> categoryChecks[cat] = granted },
                    onSend = { annotations ->
                        val arrowsWithLabel = annotations
                            .filterIsInstance<Annotation.Arrow>()
                            .filter { !it.label.isNullOrBlank() }
                        val arrowText = arrowsWithLabel.joinToString("\n") { a ->
                            val hex = "#%06X".format(a.colorArgb and 0xFFFFFF)
                            "[$hex] ${a.label}"
                        }
                        val mergedDescription = buildString {
                            // The arrow text holds one line per labelled arrow as "[#RRGGBB]
                            // label", with alpha masked off, so colorArgb 0xFFFF0000 gives
                            // "#FF0000"; the description comes first.
                            if (description.isNotBlank()) append(description)
                            if (arrowText.isNotBlank()) {
                                // The blank-line separator goes in only when a description was
                                // already appended, so arrow text alone starts at the top.
                                if (isNotEmpty()) append("\n\n")
                                append(arrowText)
                            }
                        }
                        val screenName = config.screenNameProvider?.invoke()
                        val version = config.appVersion
                        val checksSnapshot = categoryChecks.toMap()
                        val audioAtSubmit = if (isRecording) {
                            // A recording still running at send time is stopped here so its file
                            // goes with the report.
                            val f = audioRecorder.stop()
                            isRecording = false
                            f
                        } else audioFile
                        // Close overlay immediately, submit in background
                        showAnnotation = false
                        description = ""
                        prepared = null
                        audioFile = null
                        scope.launch(Dispatchers.IO) {
                            // Every value passed in was captured before the state was reset above,
                            // so the background submit does not see the cleared fields; the
                            // decoded bitmap is reused instead of decoded again.
                            submitFeedback(
                                annotations, checksSnapshot, consentStore, p,
                                mergedDescription, screenName, version, audioAtSubmit, bitmap, context
                            )
                        }
                    },
                    onDismiss = { dismiss() }
                )
            } else {
                // Reached when the prepared screenshot cannot be shown: dismiss clears state and
                // files, and the toast tells the user why the screen closed.
                dismiss()
                Toast.makeText(context, "Screenshot capture failed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
