package io.telvetor.sdk.debugfeedback.consent

/**
 * A single collected file that should be uploaded as a debug-data attachment.
 *
 * @param remotePath Original path of the file.
 * @param localPath Path to the local copy.
 */
data class CollectedFile(
    val remotePath: String,
    val localPath: String,
)
