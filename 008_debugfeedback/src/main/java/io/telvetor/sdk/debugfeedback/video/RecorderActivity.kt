/*
 * Runs a screen-recording feedback flow in a Compose activity. It asks for microphone permission,
 * then for media-projection consent, and starts a foreground service that records an mp4 into the
 * cache directory. Once the service is started, the activity finishes itself. A later launch or
 * new intent carrying EXTRA_STOP_REQUESTED stops the service, and the session's Stopped event
 * switches `state` to Preview so the user can place markers. Done uploads a draft: on success the
 * user reviews the extracted frames, transcript and description before sending through
 * DebugFeedbackSender, and on failure the raw video is sent instead. The `state` field alone picks
 * which screen setContent shows.
 */
package io.telvetor.sdk.debugfeedback.video

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import io.telvetor.annotation.AnnotationData
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.internal.AnnotationDto
import io.telvetor.sdk.debugfeedback.internal.AnnotationGeometryDto
import io.telvetor.sdk.debugfeedback.internal.DebugFeedbackSender
import io.telvetor.sdk.debugfeedback.internal.DebugFeedbackSenderAndroid
import io.telvetor.sdk.debugfeedback.internal.Strings
import io.telvetor.sdk.debugfeedback.internal.generateTaskId
import io.telvetor.sdk.debugfeedback.theme.TelvetorSdkTheme
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One instance covers one pass through the flow, from requesting permissions to a send or cancel,
 * and ends by calling finish.
 */
internal class RecorderActivity : ComponentActivity() {

    /**
     * SupervisorJob keeps a failed upload or send coroutine from cancelling its siblings; the
     * scope runs on Main and is cancelled in onDestroy.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Becomes true only when the projection callback finishes the activity right after starting
     * the service, so onDestroy does not stop the recording it just began.
     */
    private var finishedAfterStart = false

    /**
     * Each variant maps to one screen in setContent; Uploading and Sending carry the text that
     * UploadingScreen shows.
     */
    private sealed interface VideoState {
        data object Requesting : VideoState
        data object Recording : VideoState
        data object Preview : VideoState
        data class Uploading(val message: String) : VideoState
        data object Review : VideoState
        data class Sending(val message: String) : VideoState
    }

    /**
     * Backed by Compose state, so each assignment recomposes the content and switches screens.
     */
    private var state: VideoState by mutableStateOf(VideoState.Requesting)
    private var description: String by mutableStateOf("")
    private var transcript: String by mutableStateOf("")
    /**
     * Not observed by Compose; it is set when recording starts or when a stop request finds the
     * session's in-flight file.
     */
    private var videoFile: File? = null
    /**
     * Timestamps in milliseconds that addMarker keeps sorted ascending, limited to MAX_MARKERS,
     * with no two closer than 250 ms.
     */
    private val markers = mutableStateListOf<Long>()
    private var draftId: String? by mutableStateOf(null)
    private val frames = mutableStateListOf<FrameRef>()
    /**
     * Guards sendReview against a second tap while a send is in progress; it is reset on Main
     * after the outcome.
     */
    private var sending by mutableStateOf(false)
    private val draftClient = DraftApiClient()
    /** Registered with [RecordingSession] beside the bubble's listener while this activity lives. */
    private var sessionListener: (RecordingSession.Event) -> Unit = {}

    /**
     * A denied microphone permission ends the flow; a granted one moves on to the screen-capture
     * consent.
     */
    private val recordAudioLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            launchProjectionRequest()
        } else {
            Toast.makeText(this, Strings.micPermissionRequired, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * The capture consent dialog result arrives here; without RESULT_OK and an Intent, nothing can
     * be recorded.
     */
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            Toast.makeText(this, Strings.screenRecordingDenied, Toast.LENGTH_SHORT).show()
            finish()
            return@registerForActivityResult
        }

        // The current-millis suffix gives each recording its own name in cacheDir; a leftover file
        // with the same name is removed first.
        val file = File(cacheDir, "telvetor_video_${System.currentTimeMillis()}.mp4")
        if (file.exists()) file.delete()
        videoFile = file
        // The consent result code and Intent are handed to the service with the output path, and
        // it is started as a foreground service.
        RecordingForegroundService.startIntent(
            context = this,
            resultCode = result.resultCode,
            data = data,
            outputPath = file.absolutePath,
        ).also { ContextCompat.startForegroundService(this, it) }

        // The activity closes while recording continues; a later stop request relaunches it to
        // show the preview.
        state = VideoState.Recording
        finishedAfterStart = true
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This listener is removed in onDestroy, so session events never reach a destroyed
        // activity.
        sessionListener = { event ->
            when (event) {
                // A finished recording starts a fresh preview, so markers, description and
                // transcript from any earlier pass are cleared.
                RecordingSession.Event.Stopped -> {
                    markers.clear()
                    description = ""
                    transcript = ""
                    state = VideoState.Preview
                }

                // Reaching the maximum length goes through the same stop request as the stop
                // button.
                RecordingSession.Event.MaxDurationReached -> stopRecording()
                is RecordingSession.Event.Error -> {
                    Toast.makeText(this, Strings.recordingFailed(event.message), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
        // Registered before any stop is requested, so the Stopped event from this launch's stop
        // request reaches this instance.
        RecordingSession.addListener(sessionListener)

        setContent {
            TelvetorSdkTheme {
                when (val s = state) {
                    VideoState.Requesting -> RequestingScreen()
                    VideoState.Recording -> RecordingScreen(onStop = ::stopRecording)
                    // The file is checked on every composition; if it is gone, a toast is shown
                    // and the activity closes.
                    VideoState.Preview -> {
                        val file = videoFile
                        if (file != null && file.exists()) {
                            VideoPreviewScreen(
                                file = file,
                                markers = markers.toList(),
                                maxMarkers = MAX_MARKERS,
                                onAddMarker = ::addMarker,
                                onRemoveMarker = ::removeMarker,
                                onDone = ::prepareDraft,
                                onCancel = ::cancelFlow,
                            )
                        } else {
                            Toast.makeText(this, Strings.recordingFileNotFound, Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }

                    is VideoState.Uploading -> UploadingScreen(s.message)

                    // An absent draft id is passed as an empty string.
                    VideoState.Review -> ReviewScreen(
                        draftId = draftId ?: "",
                        frames = frames.toList(),
                        transcript = transcript,
                        description = description,
                        sending = sending,
                        onFrameToggle = ::toggleFrame,
                        onFrameAnnotated = ::onFrameAnnotated,
                        onTranscriptChange = { transcript = it },
                        onDescriptionChange = { description = it },
                        onSend = ::sendReview,
                        onCancel = ::cancelFlow,
                    )

                    is VideoState.Sending -> UploadingScreen(s.message)
                }
            }
        }

        // A relaunch for stopping is a new instance with no videoFile of its own, so it adopts the
        // session's in-flight output before sending the stop intent.
        if (intent.getBooleanExtra(EXTRA_STOP_REQUESTED, false)) {
            val inFlight = RecordingSession.outputFile
            if (inFlight != null && inFlight.exists()) {
                videoFile = inFlight
                state = VideoState.Recording
                stopRecording()
            } else {
                Toast.makeText(this, Strings.noActiveRecording, Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            requestPermissionsAndStart()
        }
    }

    /**
     * Handles a stop request delivered to an instance that is still alive; setIntent makes later
     * reads of `intent` see the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_STOP_REQUESTED, false)) {
            stopRecording()
        }
    }

    /**
     * Example: with markers [1000, 5000], adding 1200 is rejected because |1000 − 1200| = 200 <
     * 250, while adding 3000 gives [1000, 3000, 5000] after sorting.
     */
    private fun addMarker(timestampMs: Long) {
        if (markers.size >= MAX_MARKERS) return
        // Skip markers placed within 250 ms of an existing one.
        if (markers.any { abs(it - timestampMs) < 250L }) return
        markers.add(timestampMs)
        markers.sort()
    }

    private fun removeMarker(timestampMs: Long) {
        // Removes the first entry equal to the given timestamp; the list's order is unaffected.
        markers.remove(timestampMs)
    }

    /**
     * Uploads the recording and its markers as a draft; a missing file ends the flow here.
     */
    private fun prepareDraft() {
        val file = videoFile
        if (file == null || !file.exists()) {
            Toast.makeText(this, Strings.videoFileNotFound, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        state = VideoState.Uploading(Strings.processingVideo)
        // Runs on Main, so the result handlers can update the Compose state directly.
        activityScope.launch {
            draftClient.uploadDraft(file, markers.toList())
                .onSuccess { response ->
                    draftId = response.draftId
                    transcript = response.transcript
                    frames.clear()
                    // Every returned frame starts out selected; the review screen lets the user
                    // deselect frames.
                    frames.addAll(response.frames.map { FrameRef(frameId = it, selected = true) })
                    state = VideoState.Review
                }
                .onFailure {
                    Toast.makeText(this@RecorderActivity, Strings.desktopDraftUnavailable, Toast.LENGTH_SHORT).show()
                    // Without a draft, the video goes out as is, with no frames or transcript.
                    sendVideoDirectly()
                }
        }
    }

    /**
     * Replaces the element with a copy rather than mutating it, so the snapshot list registers a
     * change and recomposes.
     */
    private fun toggleFrame(frameId: String) {
        val index = frames.indexOfFirst { it.frameId == frameId }
        if (index >= 0) {
            val current = frames[index]
            frames[index] = current.copy(selected = !current.selected)
        }
    }

    /**
     * Annotating a frame also selects it, so its annotations are not dropped by the
     * selected-frames filter at send time.
     */
    private fun onFrameAnnotated(frameId: String, annotations: List<AnnotationData>) {
        val index = frames.indexOfFirst { it.frameId == frameId }
        if (index >= 0) {
            frames[index] = frames[index].copy(selected = true, annotations = annotations)
        }
    }

    /**
     * `sending` and the Sending state are set at once, so the button is disabled before the
     * background work begins.
     */
    private fun sendReview() {
        if (sending) return
        sending = true
        state = VideoState.Sending(Strings.sendingFeedback)
        val file = videoFile ?: return
        val config = TelvetorDebugFeedbackSdk.currentConfig()

        // Frame downloads, file writes and the send run on IO; the UI is touched again only inside
        // the later withContext(Main).
        activityScope.launch(Dispatchers.IO) {
            val taskId = generateTaskId()
            val timelineJson = DebugFeedbackSenderAndroid.buildTimelineSnapshotJson(taskId)
            // Example: description "Crash on tap" and transcript "hello" give "Crash on
            // tap\n\n---\n\nTranscript:\nhello"; with a blank description, the result is just
            // "Transcript:\nhello".
            val taskDescription = buildString {
                if (description.isNotBlank()) append(description)
                if (transcript.isNotBlank()) {
                    if (isNotBlank()) append("\n\n---\n\n")
                    append("Transcript:\n$transcript")
                }
            }
            val selectedFrames = frames.filter { it.selected }
            val screenshotFiles = mutableListOf<File>()
            for (frame in selectedFrames) {
                // Frames that fail to download are skipped rather than failing the whole send.
                val bytes = draftClient.fetchFrame(draftId ?: "", frame.frameId).getOrNull() ?: continue
                // Frame bytes are written to cacheDir under their frame id, so their paths can be
                // passed to the sender.
                val tmp = File(cacheDir, "telvetor_frame_${frame.frameId}.png")
                tmp.writeBytes(bytes)
                screenshotFiles.add(tmp)
            }
            // Annotations from every selected frame are flattened into one list, and each type's
            // enum name is lowercased with Locale.ROOT so the device locale cannot change the
            // letters.
            val allAnnotations = selectedFrames.flatMap { frame ->
                frame.annotations.map { ann ->
                    AnnotationDto(
                        id = ann.id,
                        type = ann.type.name.lowercase(Locale.ROOT),
                        label = ann.label,
                        text = ann.text,
                        color = ann.color,
                        geometry = AnnotationGeometryDto(
                            true,
                            ann.geometry.fromX,
                            ann.geometry.fromY,
                            ann.geometry.toX,
                            ann.geometry.toY,
                        ),
                    )
                }
            }
            // Completed by the sender's callback, or at once with false when no task was queued.
            val delivered = CompletableDeferred<Boolean>()
            // The video and frame files go once the send has finished reading them (or when
            // nothing was queued), whether or not delivery succeeded.
            val deleteFiles = {
                file.delete()
                screenshotFiles.forEach { if (it.exists()) it.delete() }
            }
            val task = DebugFeedbackSender.send(
                taskId = taskId,
                description = taskDescription,
                screen = config.screenNameProvider?.invoke(),
                appVersion = config.appVersion,
                screenshotPaths = screenshotFiles.map { it.absolutePath },
                audioPath = null,
                timelineSnapshotJson = timelineJson,
                videoPath = file.absolutePath,
                keyPositionsMs = markers.toList(),
                annotations = allAnnotations,
            ) { success -> deleteFiles(); delivered.complete(success) }
            // A null task means nothing was queued and the callback will not run, so cleanup and
            // completion happen here.
            if (task == null) { deleteFiles(); delivered.complete(false) }
            // Wait for the delivery outcome, giving up after the timeout.
            val success = withTimeoutOrNull(UPLOAD_WAIT_TIMEOUT_MS) { delivered.await() } == true

            // The server-side draft is released whether or not delivery succeeded.
            draftId?.let { draftClient.cancelDraft(it) }

            // Back on Main to reset `sending`, show the outcome and close.
            withContext(Dispatchers.Main) {
                sending = false
                val message = if (success) Strings.videoFeedbackSent(taskId) else Strings.notConnected
                Toast.makeText(this@RecorderActivity, message, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * Fallback path: sends only the video, markers, description and timeline, without frames,
     * annotations or transcript.
     */
    private fun sendVideoDirectly() {
        val file = videoFile
        if (file == null || !file.exists()) {
            Toast.makeText(this, Strings.videoFileNotFound, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val config = TelvetorDebugFeedbackSdk.currentConfig()
        state = VideoState.Sending(Strings.sendingVideo)
        activityScope.launch(Dispatchers.IO) {
            val taskId = generateTaskId()
            val timelineJson = DebugFeedbackSenderAndroid.buildTimelineSnapshotJson(taskId)
            val delivered = CompletableDeferred<Boolean>()
            val task = DebugFeedbackSender.send(
                taskId = taskId,
                description = description,
                screen = config.screenNameProvider?.invoke(),
                appVersion = config.appVersion,
                screenshotPaths = emptyList(),
                audioPath = null,
                timelineSnapshotJson = timelineJson,
                videoPath = file.absolutePath,
                keyPositionsMs = markers.toList(),
            ) { success -> file.delete(); delivered.complete(success) }
            // Mirrors sendReview: with no queued task, the file is deleted and the outcome is
            // false straight away.
            if (task == null) { file.delete(); delivered.complete(false) }
            // If the callback has not run within UPLOAD_WAIT_TIMEOUT_MS, the result counts as a
            // failure and the not-connected message is shown.
            val success = withTimeoutOrNull(UPLOAD_WAIT_TIMEOUT_MS) { delivered.await() } == true
            withContext(Dispatchers.Main) {
                val message = if (success) Strings.videoFeedbackSent(taskId) else Strings.notConnected
                Toast.makeText(this@RecorderActivity, message, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * The microphone permission is requested first; screen-capture consent follows only once it is
     * held.
     */
    private fun requestPermissionsAndStart() {
        val micGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (!micGranted) {
            recordAudioLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        launchProjectionRequest()
    }

    private fun launchProjectionRequest() {
        // The system capture intent opens the consent dialog, whose result goes to
        // projectionLauncher.
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        projectionLauncher.launch(projectionManager.createScreenCaptureIntent())
    }

    /**
     * Only sends the stop intent; the move to Preview happens when RecordingSession reports
     * Stopped.
     */
    private fun stopRecording() {
        startService(RecordingForegroundService.stopIntent(this))
    }

    /**
     * Releases any server-side draft in the background, then closes the activity.
     */
    private fun cancelFlow() {
        draftId?.let { id -> activityScope.launch { draftClient.cancelDraft(id) } }
        finish()
    }

    /**
     * The listener is removed first, so session events emitted during teardown do not reach this
     * instance.
     */
    override fun onDestroy() {
        RecordingSession.removeListener(sessionListener)
        // Unless this instance finished right after starting the service, a stop intent is sent;
        // runCatching swallows any exception thrown by startService.
        if (!finishedAfterStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching { startService(RecordingForegroundService.stopIntent(this)) }
        }
        // Cancels every coroutine still running in activityScope.
        activityScope.cancel()
        super.onDestroy()
    }

    internal companion object {
        /**
         * Intent extra that turns a launch or new intent into a stop request for the active
         * recording.
         */
        const val EXTRA_STOP_REQUESTED = "io.telvetor.sdk.debugfeedback.video.EXTRA_STOP_REQUESTED"
        /**
         * Upper bound enforced by addMarker and passed to the preview screen.
         */
        private const val MAX_MARKERS = 8
        /**
         * How long a send waits for the sender's callback before reporting failure.
         */
        private const val UPLOAD_WAIT_TIMEOUT_MS = 60_000L

        /**
         * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so it
         * is added only in that case.
         */
        fun launch(context: Context) {
            val intent = Intent(context, RecorderActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
