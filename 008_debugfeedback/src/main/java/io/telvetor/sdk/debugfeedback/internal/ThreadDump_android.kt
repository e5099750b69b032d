/*
 * Builds a text dump of all live threads' stack traces, sorted by thread name, and returns an
 * empty string if capture fails.
 */
package io.telvetor.sdk.debugfeedback.internal

fun captureThreadDump(): String = renderAllThreadsAndroid()

/**
 * Each thread block starts with its quoted name and state, with each frame on an indented "at"
 * line below it.
 */
private fun renderAllThreadsAndroid(): String = runCatching {
    Thread.getAllStackTraces()
        .entries
        .sortedBy { it.key.name }
        .joinToString("\n\n") { (thread, stack) ->
            buildString {
                append('"').append(thread.name).append("\" (").append(thread.state).append(")")
                stack.forEach { frame -> append("\n    at ").append(frame.toString()) }
            }
        }
}.getOrDefault("")
