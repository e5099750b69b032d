package io.telvetor.sdk.plugins.debugfeedback

import io.telvetor.sdk.TelvetorFile
import java.io.File

/** The file at [path], or null when there is no readable file there. */
fun buildDebugFeedbackFileFromPath(path: String): TelvetorFile? =
    File(path).takeIf { it.isFile && it.canRead() }?.let(::TelvetorFile)
