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
    val builds: StateFlow<List<BuildData>>
    val selectedBuild: StateFlow<BuildDetailData?>
    /**
     * A plain Flow, unlike the state flows above, so it exposes no current value.
     */
    val askAnswers: Flow<AskAiAnswer>

    // Outgoing messages.
    fun sendStartTask(taskId: String, bodyJson: String)
    fun sendTimelineSnapshot(taskId: String, bodyJson: String)
    fun sendCompleteTask(taskId: String)
    fun sendFile(localFilePath: String, remotePath: String, taskId: String)
    fun sendAsk(bodyJson: String)

    // Build requests.
    fun requestBuilds()
    /**
     * These return Unit; results are observed only through the flows above.
     */
    fun requestBuildDetail(id: String)
    fun requestBuildApk(id: String)
    fun clearSelectedBuild()
}
