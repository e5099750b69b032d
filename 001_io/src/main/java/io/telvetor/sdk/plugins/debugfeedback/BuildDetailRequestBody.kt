/*
 * Serializable request body that holds a single id string.
 */
package io.telvetor.sdk.plugins.debugfeedback

import kotlinx.serialization.Serializable

@Serializable
public data class BuildDetailRequestBody(val id: String)
