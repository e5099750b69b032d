/*
 * Bridges the debug feedback screens to the server by turning calls into named messages and
 * turning replies back into observable flows. Outgoing calls either go through safeSend, which
 * launches on coroutineScope and only logs failures, or through the suspending Await variants,
 * which call the senders directly and let failures reach the caller. Replies enter through
 * onMessageReceived, which picks a branch by method name, decodes the JSON body and writes into
 * private mutable flows that are exposed read-only. Build, task, image and install data are kept
 * as latest-value state, while answers, chunks, branches and policy updates are events. Voice
 * transcripts pair an outgoing request with a later reply through pendingTranscripts, keyed by
 * task id.
 */
package io.telvetor.sdk.plugins.debugfeedback

import io.telvetor.sdk.TelvetorFile
import io.telvetor.sdk.TelvetorLogger
import io.telvetor.sdk.core.TelvetorFileSender
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.model.TelvetorFileInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Default implementation of [TelvetorDebugFeedbackPlugin]. Send helpers emit
 * messages under the plugin id [key], and [onMessageReceived] parses the
 * responses into the observable state flows.
 *
 * File bytes travel the separate file pipeline via [fileSender]. If no file
 * can be built from a local path, [sendFile] logs a "not supported on this
 * platform" error rather than crashing.
 */
class TelvetorDebugFeedbackPluginImpl(
    private val sender: TelvetorMessageSender,
    private val fileSender: TelvetorFileSender,
    private val coroutineScope: CoroutineScope,
) : TelvetorDebugFeedbackPlugin {

    /**
     * Outgoing calls pass the literal "debugFeedback" rather than this property, so changing one
     * does not change the other.
     */
    override val key: String = "debugFeedback"

    private val json = Json {
        // Lets the server add fields without breaking the typed decodes below.
        ignoreUnknownKeys = true
    }

    /**
     * There is no replay, so answers that arrive while nobody collects are lost; once a slow
     * collector lets 8 answers queue up, tryEmit returns false and the answer is dropped.
     */
    private val _askAnswers = MutableSharedFlow<AskAiAnswer>(extraBufferCapacity = 8)
    /**
     * Null means no list has arrived yet, which is distinct from an empty list of builds.
     */
    private val _builds = MutableStateFlow<List<BuildData>?>(null)
    private val _selectedBuild = MutableStateFlow<BuildDetailData?>(null)

    /**
     * Chunks can arrive in quick bursts, so the buffer is larger; overflowing chunks are still
     * dropped by tryEmit.
     */
    private val _askChunks = MutableSharedFlow<AskAiChunk>(extraBufferCapacity = 64)
    /**
     * Replay 1 gives collectors that subscribe late the most recent branch list.
     */
    private val _branches = MutableSharedFlow<AskBranchesResult>(replay = 1)
    /**
     * This flow is fed with emit rather than tryEmit, so when the buffer is full,
     * onMessageReceived suspends instead of dropping the update.
     */
    private val _policyUpdates = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 8)
    private val _taskDetail = MutableStateFlow<TaskDetail?>(null)
    /**
     * Keys have the form "taskId:kind", so task "t1" with kind "screenshot" is stored under
     * "t1:screenshot".
     */
    private val _taskImages = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    private val _installRun = MutableStateFlow<InstallRun?>(null)
    /** requestVoiceTranscript calls waiting for their transcript, by task id. */
    private val pendingTranscripts = ConcurrentHashMap<String, CompletableDeferred<String?>>()

    override val askAnswers: Flow<AskAiAnswer> = _askAnswers.asSharedFlow()
    override val askChunks: Flow<AskAiChunk> = _askChunks.asSharedFlow()
    override val branches: Flow<AskBranchesResult> = _branches.asSharedFlow()
    override val policyUpdates: Flow<String> = _policyUpdates.asSharedFlow()
    override val taskDetail: StateFlow<TaskDetail?> = _taskDetail.asStateFlow()
    override val taskImages: StateFlow<Map<String, ByteArray>> = _taskImages.asStateFlow()
    override val installRun: StateFlow<InstallRun?> = _installRun.asStateFlow()
    override val builds: StateFlow<List<BuildData>?> = _builds.asStateFlow()
    override val selectedBuild: StateFlow<BuildDetailData?> = _selectedBuild.asStateFlow()

    override suspend fun onConnectedToServer() {
        // Nothing to do on connect; data is only requested on demand.
    }

    /**
     * Parse errors are logged and never rethrown, so one bad message does not stop delivery of
     * later ones.
     */
    override suspend fun onMessageReceived(method: String, body: String) {
        when (method) {
            "buildsResponse" -> {
                try {
                    // BuildsResponseBody is only a wrapper, and its builds list replaces the whole
                    // previous list.
                    val parsed = json.decodeFromString(BuildsResponseBody.serializer(), body)
                    _builds.value = parsed.builds
                } catch (t: Throwable) {
                    TelvetorLogger.logError("DebugFeedback: failed to parse buildsResponse", t)
                }
            }
            "buildDetailResponse" -> {
                try {
                    // requestBuildDetail nulls this first, so a null value followed by a new value
                    // marks a finished load.
                    _selectedBuild.value = json.decodeFromString(BuildDetailData.serializer(), body)
                } catch (t: Throwable) {
                    TelvetorLogger.logError("DebugFeedback: failed to parse buildDetailResponse", t)
                }
            }
            "askAnswer" -> {
                try {
                    val parsed = json.decodeFromString(AskAnswerBody.serializer(), body)
                    // The Boolean returned by tryEmit is ignored, so a full buffer drops the
                    // answer silently.
                    _askAnswers.tryEmit(
                        AskAiAnswer(
                            requestId = parsed.requestId,
                            answer = parsed.answer,
                            error = parsed.error,
                        )
                    )
                } catch (t: Throwable) {
                    TelvetorLogger.logError("DebugFeedback: failed to parse askAnswer", t)
                }
            }
            "policyUpdate" -> _policyUpdates.emit(body)
            else -> try {
                // Catches the !! failures, non-object bodies and bad Base64 thrown inside
                // onDataMessage, and logs them with the method name.
                onDataMessage(method, body)
            } catch (t: Throwable) {
                TelvetorLogger.logError("DebugFeedback: failed to parse $method", t)
            }
        }
    }

    private fun onDataMessage(method: String, body: String) {
        // This is lazy so that taskDetail, installRun and unknown methods, which never read single
        // fields, skip this parse.
        val bodyObject by lazy { json.parseToJsonElement(body).jsonObject }
        // Returns null when the key is absent; a key that holds an object or array throws instead.
        fun field(name: String) = bodyObject[name]?.jsonPrimitive?.content
        // Methods not listed here match no branch and are ignored without a log entry.
        when (method) {
            "askChunk" -> _askChunks.tryEmit(AskAiChunk(field("requestId")!!, field("delta").orEmpty()))
            "branches" -> _branches.tryEmit(
                AskBranchesResult(
                    branches = bodyObject["branches"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                    default = field("default").orEmpty(),
                )
            )
            "taskDetail" -> _taskDetail.value = json.decodeFromString(TaskDetail.serializer(), body)
            "taskImage" -> {
                // A missing base64 field fails at !!, and invalid Base64 throws
                // IllegalArgumentException; both reach the catch in onMessageReceived.
                val bytes = Base64.getDecoder().decode(field("base64")!!)
                // Builds a new map so the StateFlow sees a new value, and a second image with the
                // same key replaces the first.
                _taskImages.value = _taskImages.value + ("${field("taskId")}:${field("kind")}" to bytes)
            }
            "installRun" -> _installRun.value = json.decodeFromString(InstallRun.serializer(), body)
            "voiceTranscript" -> pendingTranscripts.remove(field("taskId"))?.complete(field("text"))
        }
    }

    // --- Public server interface ------------------------------------------

    override fun requestBuilds() {
        // Returns at once, and the list arrives later as buildsResponse.
        safeSend("debugFeedback", "requestBuilds", "{}")
    }

    override fun requestBuildDetail(id: String) {
        // Clear the previous detail before requesting a new one.
        _selectedBuild.value = null
        // The reply arrives as buildDetailResponse and fills selectedBuild.
        safeSend(
            plugin = "debugFeedback",
            method = "requestBuildDetail",
            body = json.encodeToString(
                BuildDetailRequestBody.serializer(),
                BuildDetailRequestBody(id),
            ),
        )
    }

    /**
     * Reuses the build detail request body, and none of the branches above handles a reply to it.
     */
    override fun requestBuildApk(id: String) {
        safeSend(
            plugin = "debugFeedback",
            method = "requestBuildApk",
            body = json.encodeToString(
                BuildDetailRequestBody.serializer(),
                BuildDetailRequestBody(id),
            ),
        )
    }

    override fun clearSelectedBuild() {
        _selectedBuild.value = null
    }

    // --- Public agent commands --------------------------------------------
    // The `taskId` parameter of sendStartTask and sendTimelineSnapshot is not
    // sent on the wire; only the given body is.

    override fun sendStartTask(taskId: String, bodyJson: String) {
        // The bodyJson string is forwarded unchanged and is not validated here.
        safeSend("debugFeedback", "startTask", bodyJson)
    }

    override fun sendTimelineSnapshot(taskId: String, bodyJson: String) {
        safeSend("debugFeedback", "timelineSnapshot", bodyJson)
    }

    override fun sendCompleteTask(taskId: String) {
        // The receiver expects a body keyed on taskId.
        val body = buildJsonObject { put("taskId", taskId) }.toString()
        safeSend("debugFeedback", "completeTask", body)
    }

    /**
     * Replies come back as askChunk and askAnswer messages, each carrying a requestId.
     */
    override fun sendAsk(bodyJson: String) {
        safeSend("debugFeedback", "ask", bodyJson)
    }

    /**
     * The reply is handled in the "branches" branch of onDataMessage.
     */
    override fun requestBranches() {
        safeSend("debugFeedback", "requestBranches", "{}")
    }

    override fun requestPolicy() {
        safeSend("debugFeedback", "requestPolicy", "{}")
    }

    /**
     * Unlike safeSend, this suspends until sender.send returns, and its exceptions propagate to
     * the caller.
     */
    override suspend fun sendStartTaskAwait(taskId: String, bodyJson: String) {
        sender.send("debugFeedback", "startTask", bodyJson)
    }

    override suspend fun sendTimelineSnapshotAwait(taskId: String, bodyJson: String) {
        sender.send("debugFeedback", "timelineSnapshot", bodyJson)
    }

    override suspend fun sendCompleteTaskAwait(taskId: String) {
        sender.send("debugFeedback", "completeTask", buildJsonObject { put("taskId", taskId) }.toString())
    }

    /**
     * Throws IllegalStateException when no file can be built from the path, where sendFile only
     * logs.
     */
    override suspend fun sendFileAwait(localFilePath: String, remotePath: String, taskId: String) {
        val file = checkNotNull(buildDebugFeedbackFileFromPath(localFilePath)) { "no file at $localFilePath" }
        fileSender.send(file, TelvetorFileInfo(remotePath = remotePath, taskId = taskId))
    }

    /**
     * The transcript reply is matched by taskId and delivered through the deferred stored in
     * pendingTranscripts.
     */
    override suspend fun requestVoiceTranscript(audioPath: String, taskId: String): String? {
        val answer = CompletableDeferred<String?>()
        // Registers before anything is sent so that a fast reply finds its deferred; otherwise
        // remove would return null and the transcript would be lost.
        pendingTranscripts[taskId] = answer
        try {
            // The upload finishes before the request is sent, so the server already has the audio
            // at the remote path it is given.
            sendFileAwait(audioPath, DebugFeedbackFiles.AUDIO, taskId)
            sender.send(
                "debugFeedback",
                "requestVoiceTranscript",
                buildJsonObject {
                    put("taskId", taskId)
                    put("remotePath", DebugFeedbackFiles.AUDIO)
                }.toString(),
            )
            // Returns null if no reply comes within 60 seconds, or if the reply has no text field.
            return withTimeoutOrNull(TRANSCRIPT_TIMEOUT_MS) { answer.await() }
        } finally {
            // Runs on success, timeout, failure or cancellation, so a transcript that arrives late
            // finds no entry and is ignored.
            pendingTranscripts.remove(taskId)
        }
    }

    // --- Task detail ------------------------------------------------------

    override fun requestTaskDetail(taskId: String) {
        // Replies arrive as taskDetail, taskImage and installRun messages.
        safeSend("debugFeedback", "requestTaskDetail", buildJsonObject { put("taskId", taskId) }.toString())
    }

    override fun onTaskDetailClosed() {
        safeSend("debugFeedback", "taskDetailClosed", "{}")
    }

    override fun clearTaskDetail() {
        // Clears all task-scoped state together, so the next task does not show images or an
        // install run left over from the last one.
        _taskDetail.value = null
        _taskImages.value = emptyMap()
        _installRun.value = null
    }

    override fun installTask(taskId: String) {
        // Resetting first keeps observers from showing the previous run's result before the
        // server's installRun message arrives.
        _installRun.value = null
        safeSend("debugFeedback", "installTask", buildJsonObject { put("taskId", taskId) }.toString())
    }

    // --- Files -------------------------------------------------------------

    override fun sendFile(localFilePath: String, remotePath: String, taskId: String) {
        val file = buildDebugFeedbackFileFromPath(localFilePath)
        if (file == null) {
            TelvetorLogger.logError(
                "DebugFeedback: sendFile not supported on this platform ($localFilePath)",
                null,
            )
            return
        }
        // Returns before the upload runs, and failures are logged with remotePath instead of
        // reaching the caller.
        coroutineScope.launch {
            try {
                fileSender.send(file, TelvetorFileInfo(remotePath = remotePath, taskId = taskId))
            } catch (t: Throwable) {
                TelvetorLogger.logError("DebugFeedback sendFile error ($remotePath)", t)
            }
        }
    }

    // --- Internal ---------------------------------------------------------

    private fun safeSend(plugin: String, method: String, body: String) {
        // Each call launches its own coroutine, and no order between separate calls is enforced
        // here.
        coroutineScope.launch {
            try {
                sender.send(plugin, method, body)
            } catch (t: Throwable) {
                // The log line does not include the method name, and the error is not reported
                // back to the caller.
                TelvetorLogger.logError("DebugFeedback send error", t)
            }
        }
    }

    private companion object {
        const val TRANSCRIPT_TIMEOUT_MS = 60_000L
    }
}
