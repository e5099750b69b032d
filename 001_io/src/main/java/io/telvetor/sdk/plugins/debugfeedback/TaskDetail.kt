package io.telvetor.sdk.plugins.debugfeedback

import kotlinx.serialization.Serializable

/** The desktop inspector's view of a task. */
@Serializable
data class TaskDetail(
    val taskId: String = "",
    val status: String,
    val description: String = "",
    val diffSummary: String = "",
    val log: String = "",
)

/** Progress of installing a task's fix. */
@Serializable
data class InstallRun(
    val status: String,
    val steps: List<InstallStep> = emptyList(),
    val error: String? = null,
    val log: String = "",
)

@Serializable
data class InstallStep(val status: String, val label: String)
