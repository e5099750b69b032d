package io.telvetor.sdk.plugins.debugfeedback

/**
 * The answer for a pending "Ask AI" query.
 *
 * @property requestId Identifies the query this answer belongs to.
 * @property answer The answer text, or `null`.
 * @property error Failure description, or `null`.
 */
public data class AskAiAnswer(
    val requestId: String,
    val answer: String?,
    val error: String?,
)
