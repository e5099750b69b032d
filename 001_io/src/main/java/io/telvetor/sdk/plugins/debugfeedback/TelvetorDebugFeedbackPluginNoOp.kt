/*
 * Stands in for the debug-feedback plugin when it should do nothing: every send, request and
 * lifecycle callback returns at once, and the await variants complete without suspending on any
 * work. Its event streams are private shared flows that nothing in this object emits to, so
 * collectors just wait. The state flows hold fixed values, null or an empty map;
 * clearSelectedBuild only rewrites null into the selected build.
 */
package io.telvetor.sdk.plugins.debugfeedback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

internal object TelvetorDebugFeedbackPluginNoOp : TelvetorDebugFeedbackPlugin {

    override val key = "debugFeedback"

    override suspend fun onConnectedToServer() {}

    override suspend fun onMessageReceived(method: String, body: String) {}

    override fun sendStartTask(taskId: String, bodyJson: String) {}

    override fun sendTimelineSnapshot(taskId: String, bodyJson: String) {}

    override fun sendCompleteTask(taskId: String) {}

    override fun sendFile(localFilePath: String, remotePath: String, taskId: String) {}

    override fun sendAsk(bodyJson: String) {}

    /**
     * With extraBufferCapacity of 1, a single tryEmit would succeed with no collector present, but
     * nothing here emits, so askAnswers and askChunks stay silent.
     */
    private val _askAnswers = MutableSharedFlow<AskAiAnswer>(extraBufferCapacity = 1)
    override val askAnswers: Flow<AskAiAnswer> = _askAnswers.asSharedFlow()

    private val _askChunks = MutableSharedFlow<AskAiChunk>(extraBufferCapacity = 1)
    override val askChunks: Flow<AskAiChunk> = _askChunks.asSharedFlow()

    override fun requestBranches() {}

    private val _branches = MutableSharedFlow<AskBranchesResult>(extraBufferCapacity = 1)
    override val branches: Flow<AskBranchesResult> = _branches.asSharedFlow()

    override fun requestPolicy() {}

    private val _policyUpdates = MutableSharedFlow<String>(extraBufferCapacity = 1)
    override val policyUpdates: Flow<String> = _policyUpdates.asSharedFlow()

    override suspend fun sendStartTaskAwait(taskId: String, bodyJson: String) {}
    override suspend fun sendFileAwait(localFilePath: String, remotePath: String, taskId: String) {}
    override suspend fun sendTimelineSnapshotAwait(taskId: String, bodyJson: String) {}
    override suspend fun sendCompleteTaskAwait(taskId: String) {}
    /**
     * Returns null at once without touching the audio file at audioPath.
     */
    override suspend fun requestVoiceTranscript(audioPath: String, taskId: String): String? = null

    /**
     * Nothing in this object writes these flows, so taskDetail and installRun stay null and
     * taskImages stays an empty map.
     */
    override val taskDetail: StateFlow<TaskDetail?> = MutableStateFlow(null)
    override val taskImages: StateFlow<Map<String, ByteArray>> = MutableStateFlow(emptyMap())
    override val installRun: StateFlow<InstallRun?> = MutableStateFlow(null)
    override fun requestTaskDetail(taskId: String) {}
    override fun onTaskDetailClosed() {}
    override fun clearTaskDetail() {}
    override fun installTask(taskId: String) {}

    override fun requestBuilds() {}
    override fun requestBuildDetail(id: String) {}
    override fun requestBuildApk(id: String) {}
    /**
     * _selectedBuild starts as null, so this write changes nothing, and StateFlow drops equal
     * values, so collectors get no new emission.
     */
    override fun clearSelectedBuild() {
        _selectedBuild.value = null
    }

    /**
     * These flows are declared after clearSelectedBuild, which uses _selectedBuild; that works
     * because the method body only runs after the object is initialised.
     */
    private val _builds = MutableStateFlow<List<BuildData>?>(null)
    override val builds: StateFlow<List<BuildData>?> = _builds.asStateFlow()

    private val _selectedBuild = MutableStateFlow<BuildDetailData?>(null)
    override val selectedBuild: StateFlow<BuildDetailData?> = _selectedBuild.asStateFlow()
}
