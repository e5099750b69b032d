package io.telvetor.sdk.plugins.debugfeedback

import io.telvetor.sdk.TelvetorPlugin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * `debugFeedback` plugin instance: sends task data and files, and exposes the
 * build list, the selected build and the answers to asks as flows.
 */
interface TelvetorDebugFeedbackPlugin : TelvetorPlugin {
    // Cached data.
    /** Null until the first builds response arrives. */
    val builds: StateFlow<List<BuildData>?>
    val selectedBuild: StateFlow<BuildDetailData?>
    /**
     * A plain Flow, unlike the state flows above, so it exposes no current value.
     */
    val askAnswers: Flow<AskAiAnswer>
    val askChunks: Flow<AskAiChunk>
    val branches: Flow<AskBranchesResult>
    /** Each consent policy JSON the desktop sends. */
    val policyUpdates: Flow<String>
    val taskDetail: StateFlow<TaskDetail?>
    /** Task images by "<taskId>:<kind>", kind being before or after. */
    val taskImages: StateFlow<Map<String, ByteArray>>
    val installRun: StateFlow<InstallRun?>

    // Outgoing messages.
    fun sendStartTask(taskId: String, bodyJson: String)
    fun sendTimelineSnapshot(taskId: String, bodyJson: String)
    fun sendCompleteTask(taskId: String)
    fun sendFile(localFilePath: String, remotePath: String, taskId: String)
    fun sendAsk(bodyJson: String)
    fun requestBranches()
    fun requestPolicy()

    // The same messages, suspending until handed to the transport; they throw when not.
    suspend fun sendStartTaskAwait(taskId: String, bodyJson: String)
    suspend fun sendFileAwait(localFilePath: String, remotePath: String, taskId: String)
    suspend fun sendTimelineSnapshotAwait(taskId: String, bodyJson: String)
    suspend fun sendCompleteTaskAwait(taskId: String)

    /** Sends the recording and waits for the desktop's transcript; null when none comes. */
    suspend fun requestVoiceTranscript(audioPath: String, taskId: String): String?

    // Task detail from the desktop inspector.
    fun requestTaskDetail(taskId: String)
    fun onTaskDetailClosed()
    fun clearTaskDetail()
    fun installTask(taskId: String)

    // Build requests.
    fun requestBuilds()
    /**
     * These return Unit; results are observed only through the flows above.
     */
    fun requestBuildDetail(id: String)
    fun requestBuildApk(id: String)
    fun clearSelectedBuild()
}
