package io.telvetor.sdk.debugfeedback.issues

/*
 * UI helpers for a task in the issue list: fold a task status string into the [TaskBadge] to show,
 * whether a fix already exists ([fixExists]) and the per-stage progress ([taskSteps]).
 */

/**
 * Whether the fix phase already started for this status — i.e. whether the row shows a fix and the
 * card has something to expand for. Every other status → false.
 */
fun fixExists(status: String): Boolean = when (status) {
    "MERGED", "DEPLOY_VERIFYING", "PR_CREATED", "BUILD_FAILED",
    "BUILD_VERIFYING", "DONE", "CONFLICT", "SCREENSHOT_VERIFYING", "VERIFY_FAILED" -> true
    else -> false
}

/** Folds a task status into the badge the row/card renders. */
fun taskStatusBadge(status: String): TaskBadge = when (status) {
    // Fix is in flight (processing, build/deploy/screenshot verification).
    "PROCESSING", "BUILD_VERIFYING", "DEPLOY_VERIFYING", "SCREENSHOT_VERIFYING" -> TaskBadge.IN_PROGRESS
    // Verification of the built fix failed.
    "VERIFY_FAILED" -> TaskBadge.FAILED
    // Work is finished.
    "MERGED", "PR_CREATED", "DONE" -> TaskBadge.DONE
    // Stopped or declined — not a failure.
    "STOPPED", "DECLINED" -> TaskBadge.STOPPED
    // Build failed, run errored or a conflict occurred.
    "BUILD_FAILED", "ERROR", "CONFLICT" -> TaskBadge.FAILED
    // Before the fix, or any unmapped status.
    else -> TaskBadge.RECEIVED
}

/** States of the four progress stages ("Анализ → Фикс → Сборка → Проверка") for a status. */
fun taskSteps(status: String): List<TaskStep> {
    // Each branch lists exactly four states, one per stage in label order. Any status not listed
    // here shows all four stages as pending.
    val states = when (status) {
        "READY", "NEW", "PENDING_PROFILE", "UPLOADING" ->
            listOf(StepState.PENDING, StepState.PENDING, StepState.PENDING, StepState.PENDING)
        "PROCESSING" ->
            listOf(StepState.RUNNING, StepState.PENDING, StepState.PENDING, StepState.PENDING)
        "BUILD_FAILED" ->
            listOf(StepState.DONE, StepState.DONE, StepState.FAILED, StepState.PENDING)
        "BUILD_VERIFYING" ->
            listOf(StepState.DONE, StepState.DONE, StepState.RUNNING, StepState.PENDING)
        "DEPLOY_VERIFYING", "SCREENSHOT_VERIFYING" ->
            listOf(StepState.DONE, StepState.DONE, StepState.DONE, StepState.RUNNING)
        "VERIFY_FAILED" ->
            listOf(StepState.DONE, StepState.DONE, StepState.DONE, StepState.FAILED)
        "MERGED", "PR_CREATED", "DONE" ->
            listOf(StepState.DONE, StepState.DONE, StepState.DONE, StepState.DONE)
        "ERROR", "CONFLICT" ->
            listOf(StepState.FAILED, StepState.PENDING, StepState.PENDING, StepState.PENDING)
        // STOPPED/DECLINED: only the analysis stage is done.
        "STOPPED", "DECLINED" ->
            listOf(StepState.DONE, StepState.PENDING, StepState.PENDING, StepState.PENDING)
        else ->
            listOf(StepState.PENDING, StepState.PENDING, StepState.PENDING, StepState.PENDING)
    }
    // The labels and states must keep the same length and order. zip stops at the shorter list, so
    // a missing state would silently drop a stage.
    val labels =
        listOf("Анализ", "Фикс", "Сборка", "Проверка")
    // Pairs label i with state i. For example, "BUILD_VERIFYING" gives Анализ=DONE, Фикс=DONE,
    // Сборка=RUNNING, Проверка=PENDING.
    return labels.zip(states, ::TaskStep)
}
