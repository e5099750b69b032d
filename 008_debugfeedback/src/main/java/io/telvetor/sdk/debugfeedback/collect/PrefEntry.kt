/*
 * One serializable key/value pair, both held as strings, from a preferences file.
 */
package io.telvetor.sdk.debugfeedback.collect

import kotlinx.serialization.Serializable

@Serializable
internal data class PrefEntry(val key: String, val value: String)
