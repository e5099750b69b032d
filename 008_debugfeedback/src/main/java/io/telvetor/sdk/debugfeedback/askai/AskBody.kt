package io.telvetor.sdk.debugfeedback.askai

import kotlinx.serialization.Serializable

/** Wire body for an Ask AI request (camelCase). */
@Serializable
data class AskBody(
    val requestId: String,
    val question: String,
    val screen: String? = null,
    val persona: String = "qa",
    val branch: String? = null,
    val imageBase64: String? = null,
)
