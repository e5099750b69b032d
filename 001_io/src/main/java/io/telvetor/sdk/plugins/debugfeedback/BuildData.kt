/*
 * Holds one build record as six string fields, serializable through kotlinx.serialization.
 */
package io.telvetor.sdk.plugins.debugfeedback

import kotlinx.serialization.Serializable

@Serializable
data class BuildData(val id:String, val title:String, val timestamp:String, val branch:String, val status:String, val preview:String)
