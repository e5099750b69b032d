/*
 * Serializable answer or error for a request id; both default to null when absent.
 */
package io.telvetor.sdk.plugins.debugfeedback

import kotlinx.serialization.Serializable

@Serializable
internal data class AskAnswerBody(
    val requestId: String,
    val answer: String? = null,
    val error: String? = null,
)
