package io.telvetor.sdk.model

/** Where the desktop files a sent file, and the task it belongs to. */
data class TelvetorFileInfo(val remotePath: String, val taskId: String)
