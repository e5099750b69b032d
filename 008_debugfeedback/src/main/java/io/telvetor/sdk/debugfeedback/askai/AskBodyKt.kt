@file:JvmName("AskBodyKt")

package io.telvetor.sdk.debugfeedback.askai

import kotlinx.serialization.json.Json

/** Ask personas as (wire value, display label) pairs. */
val ASK_PERSONAS: List<Pair<String, String>> = listOf(
    "qa" to "QA",
    "pm" to "PM",
    "owner" to "Owner",
)

/**
 * Writes persona and the null optionals even at their defaults; otherwise they would be left out.
 */
private val AskBodyJson = Json { encodeDefaults = true }

fun AskBody.encodeToWireJson(): String = AskBodyJson.encodeToString(AskBody.serializer(), this)
