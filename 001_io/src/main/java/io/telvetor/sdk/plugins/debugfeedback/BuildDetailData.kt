/*
 * Serializable build record in which id, title, timestamp, branch and status are required, while
 * the four trailing fields default to null when absent.
 */
package io.telvetor.sdk.plugins.debugfeedback

import kotlinx.serialization.Serializable

@Serializable
public data class BuildDetailData(
    val id: String,
    val title: String,
    val timestamp: String,
    val branch: String,
    val status: String,
    val changelog: String? = null,
    val artifactUrl: String? = null,
    val commitHash: String? = null,
    val duration: String? = null,
)
