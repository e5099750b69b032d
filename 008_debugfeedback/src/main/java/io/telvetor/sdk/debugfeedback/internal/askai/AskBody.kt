/*
 * Serializable Ask AI request body; persona defaults to "qa", screen and branch to null.
 */
package io.telvetor.sdk.debugfeedback.internal.askai

import kotlinx.serialization.Serializable

@Serializable
private data class AskBody(
    val requestId: String,
    val question: String,
    val screen: String? = null,
    val persona: String = "qa",
    val branch: String? = null,
)
