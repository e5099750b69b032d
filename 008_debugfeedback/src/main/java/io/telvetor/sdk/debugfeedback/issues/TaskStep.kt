package io.telvetor.sdk.debugfeedback.issues

/** One stage of the inline progress bar: its label and its current [StepState]. */
data class TaskStep(val label: String, val state: StepState)
