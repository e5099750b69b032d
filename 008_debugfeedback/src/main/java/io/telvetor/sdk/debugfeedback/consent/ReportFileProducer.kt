package io.telvetor.sdk.debugfeedback.consent

/**
 * Writes one report category to a temp file and returns it, or null when
 * nothing is collected right now. [taskId] stamps the temp file name.
 */
fun interface ReportFileProducer {
    /**
     * Null means no file this time. The collector skips it and does not log it.
     */
    suspend fun produce(taskId: String): CollectedFile?
}
