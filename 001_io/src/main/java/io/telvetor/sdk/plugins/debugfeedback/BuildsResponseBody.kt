/*
 * Kotlinx-serializable data class holding a list of BuildData entries.
 */
package io.telvetor.sdk.plugins.debugfeedback

import kotlinx.serialization.Serializable

@Serializable
data class BuildsResponseBody(
    val builds: List<BuildData>,
)
