/*
 * Serializable request payload: id, question, optional screen, persona defaulting to "qa".
 */
package io.telvetor.sdk.debugfeedback.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class AskBody(
    val requestId: String,
    val question: String,
    val screen: String? = null,
    val persona: String = "qa",
)
