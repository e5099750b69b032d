package io.telvetor.sdk.debugfeedback.issues

/** Lifecycle state of a step. */
enum class StepState {
    /**
     * Declaration order sets the ordinals, so reordering changes any comparison by ordinal.
     */
    PENDING,
    RUNNING,
    DONE,
    FAILED,
}
