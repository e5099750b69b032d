package io.telvetor.sdk.debugfeedback.issues

/** UI state for a task list row badge. */
enum class TaskBadge { RECEIVED, IN_PROGRESS, DONE, FAILED, STOPPED }
